package com.valroza.android.core

/** One part of a multipart MMS: content type, name + raw data. */
class MmsPart(
    val type: String,
    val name: String,
    val data: ByteArray,
)
