package com.welnonex.mobile.util

// Warna kategori infra.
object RouteColors {
    /**
     * Colors are hex RGB strings, one fixed color per infra category.
     */
    const val ODP = "#1E88E5"     // biru
    const val ODC = "#F57C00"     // oranye
    const val FEEDER = "#7E57C2"  // ungu
    const val TAUTAN = "#616161"  // abu-abu
}
