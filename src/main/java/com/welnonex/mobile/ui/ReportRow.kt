package com.welnonex.mobile.ui

/** Satu baris pada laporan. [local] menandai data yang berasal dari penyimpanan lokal. */
private data class ReportRow(
    val key: String,
    val title: String,
    val sub: String,
    val amount: Int,
    val stamp: Long,
    val local: Boolean,
)
