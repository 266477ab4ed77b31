package com.galvivo.authv4.devicemanagement.data

/** Countries (ISO 3166 code) and their international dialling codes, for the phone code spinner. */
object CountryNumber {
    private val countryNumbers = listOf(
        "US" to "1", "CA" to "1", "RU" to "7", "FR" to "33", "ES" to "34", "IT" to "39", "GB" to "44",
        "DE" to "49", "MX" to "52", "BR" to "55", "MY" to "60", "AU" to "61", "ID" to "62", "PH" to "63",
        "SG" to "65", "TH" to "66", "JP" to "81", "KR" to "82", "VN" to "84", "CN" to "86", "TR" to "90",
        "IN" to "91", "HK" to "852", "MO" to "853", "TW" to "886",
    )

    /** Each dialling code once, in ascending order. */
    val uniqueCountryNumber: List<String> = countryNumbers.map { it.second }.distinct().sortedBy { it.toInt() }

    /** Index in uniqueCountryNumber of the code of countryCode; 0 for a country not listed. */
    fun findCountryNumberIndexFromCountryCode(countryCode: String): Int {
        val number = countryNumbers.firstOrNull { it.first.equals(countryCode, true) }?.second ?: return 0
        return uniqueCountryNumber.indexOf(number)
    }
}
