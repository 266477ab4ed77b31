/*
 * Maps the language codes the SDK supports to enum entries; getEnum reads a code back and falls
 * back to English.
 */
package com.galvivo.core.configuration

enum class HiveLanguage(val value: String) {
    LanguageAR("ar"),
    LanguageDE("de"),
    LanguageEN("en"),
    LanguageES("es"),
    LanguageFR("fr"),
    LanguageIN("in"),
    LanguageIT("it"),
    LanguageJA("ja"),
    LanguageKO("ko"),
    LanguagePT("pt"),
    LanguageRU("ru"),
    LanguageTH("th"),
    LanguageTR("tr"),
    LanguageVI("vi"),
    /**
     * The Chinese entries carry script subtags, so getEnum("zh") gives LanguageEN rather than
     * either Chinese entry.
     */
    LanguageZHS("zh-hans"),
    LanguageZHT("zh-hant");

    companion object {
        /** Exact match on the value; anything else is LanguageEN. */
        fun getEnum(value: String): HiveLanguage = entries.firstOrNull { it.value == value } ?: LanguageEN
    }
}
