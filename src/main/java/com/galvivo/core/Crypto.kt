/*
 * Provides one-way hashing through MessageDigest and two-way AES or RSA encryption through
 * javax.crypto Cipher, plus PEM public-key parsing and gzip helpers. Both encrypt and decrypt go
 * through crypt, which checks its inputs and builds an "algorithm/block/padding" transformation
 * from the enums. For AES it initialises the cipher with a SecretKeySpec and the parameter from
 * createAlgorithmParameter; for RSA it uses a public key parsed by toRsaPublicKey. Errors during
 * cipher setup and hashing are logged through Logger and returned as null.
 */
package com.galvivo.core

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/*
    ## 암호화
    - HashType: 한방향 암호화
    - CryptoType, BlockType, PaddingType: 양방향 암호화(Encrypt, Decrypt)
 */
object Crypto {
    // 블록 구성
    // CBC: Cipher Block Chaining. 단순히 암호화를 흩뜨려 분석을 막기 위함
    // ECB: Electronic Codebook. 기본 블록 암호화 형태
    // None
    enum class BlockType( val value: String ) {
        /**
         * Each value becomes the middle segment of the transformation built in crypt. GCM also
         * makes createAlgorithmParameter return a GCMParameterSpec, and ECB makes it return null.
         */
        CBC( "CBC" ),
        ECB( "ECB" ),
        GCM( "GCM" ),
        None( "None" )
    }

    // 수학 알고리즘
    enum class CryptoType( val value: String ) {
        /**
         * AES128 and AES256 share the algorithm name "AES" and differ only in the key length crypt
         * demands: 16 bytes for AES128 and 32 for AES256.
         */
        AES128( "AES" ),
        AES256( "AES" ),
        RSA( "RSA" )
    }

    // 닫힌 공간 내에서 데이터 무결성을 확인하기 위한 형태
    // MD5,SHA1은 보안성이 떨어지므로 사용을 선호하지 않는다
    enum class HashType( val value: String ) {
        /**
         * The value goes straight to MessageDigest.getInstance, so it must be a JCA algorithm name
         * such as "SHA-256".
         */
        MD5( "MD5" ),
        SHA1( "SHA-1" ),
        SHA256( "SHA-256" ),
        SHA384( "SHA-384" ),
        SHA512( "SHA-512" )
    }

    // 패딩 방식
    // PKCS5Padding: 8byte의 배수로 맞추는 패딩방식
    // PKCS7Padding: 16byte의 배수로 맞추는 패딩방식
    // NoPadding: 패딩을 사용하지 않아 부정합 발생할 수도 있음
    enum class PaddingType( val value: String ) {
        /**
         * The value is the last segment of the transformation. Cipher.getInstance resolves it in
         * crypt outside the try block, so a combination the provider rejects throws to the caller
         * instead of returning null.
         */
        PKCS7Padding( "PKCS7Padding" ),
        PKCS5Padding( "PKCS5Padding" ),
        PKCS1Padding( "PKCS1Padding" ),
        NoPadding( "NoPadding" )
    }

    /**
     * Delegates with the enum's JCA name.
     */
    fun createHash( hashType: HashType, data: ByteArray? ): ByteArray? = createHash( hashType.value, data )

    /**
     * The block and padding types must match those used to encrypt, because crypt builds the
     * cipher parameters itself on every call and takes none from the caller.
     */
    fun decrypt( type: CryptoType?, keyData: ByteArray?, data: ByteArray?, blockType: BlockType = BlockType.CBC, paddingType: PaddingType = PaddingType.PKCS7Padding ): ByteArray? =
        crypt( Cipher.DECRYPT_MODE, type, keyData, data, blockType, paddingType )

    fun encrypt( type: CryptoType?, keyData: ByteArray?, data: ByteArray?, blockType: BlockType = BlockType.CBC, paddingType: PaddingType = PaddingType.PKCS7Padding ): ByteArray? =
        crypt( Cipher.ENCRYPT_MODE, type, keyData, data, blockType, paddingType )

    /**
     * Returns null when any of type, key or data is null, when the key length does not fit the
     * type, or when init or doFinal throws.
     */
    private fun crypt(
        cryptMode: Int,
        type: CryptoType?,
        keyData: ByteArray?,
        data: ByteArray?,
        blockType: BlockType = BlockType.CBC,
        paddingType: PaddingType = PaddingType.PKCS7Padding
    ): ByteArray? {
        return if( type != null && keyData != null && data != null ) {
            // For RSA both AES conditions are true, so only a non-empty key is required. For
            // AES128 with a 32-byte key the second condition fails, so crypt logs an error and
            // returns null.
            if (keyData.isNotEmpty() && (type != CryptoType.AES128 || keyData.size == 16) && (type != CryptoType.AES256 || keyData.size == 32) ) {
                // For example, AES256 with CBC and PKCS7Padding gives "AES/CBC/PKCS7Padding".
                val transform = "${type.value}/${blockType.value}/${paddingType.value}"
                val cipher = Cipher.getInstance(transform)

                try {
                    when (type) {
                        CryptoType.AES128, CryptoType.AES256 -> {
                            val key = SecretKeySpec( keyData, "AES" )
                            // For ECB this is null, because that mode takes no IV.
                            val param = createAlgorithmParameter( blockType )

                            cipher.init( cryptMode, key, param )
                        }
                        CryptoType.RSA -> {
                            // Here keyData must be the PEM or bare Base64 text of an X.509 public
                            // key, not raw key bytes. Parse errors fall into the catch below.
                            val key = keyData.toRsaPublicKey()
                            cipher.init( cryptMode, key )
                        }
                    }

                    // Processes the whole input in one call. On GCM decryption a tag mismatch
                    // throws, and the catch below turns it into null.
                    cipher.doFinal( data )
                }
                catch ( e: Exception ) {
                    Logger.coreLog( "[Crypto] crypt e: ${e.message}", Logger.LogType.Error )
                    null
                }
            } else {
                Logger.coreLog( "Crypt ${type} failed. key data is invalid", Logger.LogType.Error )
                null
            }
        } else {
            // Interpolating a ByteArray prints its object reference, not its contents.
            Logger.coreLog( "Crypt failed. keyData=${keyData}, data=${data}, ${type}/${blockType}/${paddingType}", Logger.LogType.Error )
            null
        }
    }

    /**
     * Builds the AES mode parameter. GCM gets a 128-bit tag length with a 16-byte IV, ECB gets
     * null, and every other block type, None included, gets a 16-byte IvParameterSpec, which
     * matches the AES block size.
     */
    private fun createAlgorithmParameter( blockType: BlockType = BlockType.CBC ): AlgorithmParameterSpec? {
        val iv = ByteArray( 16 )
        val rand = SecureRandom()
        rand.nextBytes( iv )

        // 각 바이트를 자기 자신과 XOR 하므로 IV는 모두 0이 된다
        for( i in 0 until iv.size ) {
            iv[i] = (iv[i].toInt() xor iv[i].toInt()).toByte()
        }

        return when( blockType ) {
            BlockType.GCM -> GCMParameterSpec( 128, iv )
            BlockType.ECB -> null
            else -> IvParameterSpec( iv )
        }
    }

    /**
     * Null data returns null without logging. An unknown algorithm name is logged and returns
     * null. For example, "SHA-256" yields a 32-byte digest.
     */
    fun createHash( hashType: String, data: ByteArray? ): ByteArray? {
        return data?.let{ d ->
            try {
                MessageDigest.getInstance( hashType ).also {
                    it.update( d )
                }.digest()
            }
            catch ( e: NoSuchAlgorithmException ) {
                Logger.coreLog( "[Crypto] createHash() e: ${e.message}", Logger.LogType.Error )
                null
            }
            catch ( e: Exception ) {
                Logger.coreLog( "[Crypto] createHash() e: ${e.message}", Logger.LogType.Error )
                null
            }
        }
    }

    /**
     * Decodes the bytes as UTF-8 text, strips the PEM markers, Base64-decodes the rest and parses
     * it as X.509 SubjectPublicKeyInfo. Bad Base64 or a bad key spec throws.
     */
    fun ByteArray.toRsaPublicKey(): PublicKey {
        val publicKeyString = this.toString( Charsets.UTF_8 )
        val publicKeyPEM = getOnlyKey( publicKeyString )
        val encoded = Base64.decode( publicKeyPEM, Base64.DEFAULT )
        val keySpec = X509EncodedKeySpec( encoded )
        val keyFactory = KeyFactory.getInstance( "RSA" )
        return keyFactory.generatePublic( keySpec )
    }

    /**
     * Digest sizes are 16, 20, 32, 48 and 64 bytes, in order. Null input gives null.
     */
    fun md5( data: ByteArray? ): ByteArray? = createHash( HashType.MD5, data )
    fun sha1( data: ByteArray? ): ByteArray? = createHash( HashType.SHA1, data )
    fun sha256( data: ByteArray? ): ByteArray? = createHash( HashType.SHA256, data )
    fun sha384( data: ByteArray? ): ByteArray? = createHash( HashType.SHA384, data )
    fun sha512( data: ByteArray? ): ByteArray? = createHash( HashType.SHA512, data )

    /**
     * Removes only the exact "PUBLIC KEY" markers plus CR and LF characters. Other PEM labels and
     * spaces inside the text stay in the string.
     */
    fun getOnlyKey( key: String ): String = key.replace( "-----BEGIN PUBLIC KEY-----".toRegex(), "" )
        .replace( "-----END PUBLIC KEY-----".toRegex(), "" )
        .replace( "\r", "" ).replace( "\n", "" ).trim()

    /**
     * use closes the writer and, through it, the GZIPOutputStream, which writes the gzip trailer
     * before toByteArray reads the buffer.
     */
    fun gzip( content: String ): ByteArray = ByteArrayOutputStream().apply {
        GZIPOutputStream( this )
            .bufferedWriter( Charsets.UTF_8 )
            .use { it.write( content ) }
    }.toByteArray()

    /**
     * The input must be a complete gzip stream. Truncated or non-gzip data throws an IOException
     * instead of returning null.
     */
    fun ungzip( content: ByteArray ): String = GZIPInputStream( content.inputStream() )
        .bufferedReader( Charsets.UTF_8 )
        .use { it.readText() }
}
