package com.galvivo.authv4.devicemanagement.data

import com.google.i18n.phonenumbers.PhoneNumberUtil

/** The international dialling codes of the regions libphonenumber supports, for the phone code spinner. */
object CountryNumber {
    private val phoneNumberUtil = PhoneNumberUtil.getInstance()

    /** Each dialling code once, in ascending order. */
    val uniqueCountryNumber: List<String> = phoneNumberUtil.supportedRegions
        .map { phoneNumberUtil.getCountryCodeForRegion(it) }
        .distinct()
        .sorted()
        .map { it.toString() }

    /** Index in uniqueCountryNumber of the code of countryCode (ISO 3166); 0 for a region not supported. */
    fun findCountryNumberIndexFromCountryCode(countryCode: String): Int {
        val number = phoneNumberUtil.getCountryCodeForRegion(countryCode.uppercase())
        return uniqueCountryNumber.indexOf(number.toString()).coerceAtLeast(0)
    }
}
