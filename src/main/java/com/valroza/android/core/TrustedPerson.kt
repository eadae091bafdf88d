package com.valroza.android.core

/** A trusted contact: display name and phone number. */
data class TrustedPerson(val name: String, val number: String)
