/*
 * Named Compose colour constants are grouped into indigo, teal and violet scales, neutrals, and
 * status colours that each have a Dark partner. Ordered gradient lists are then built from those
 * constants. Everything here is an immutable top-level val, so nothing is shared beyond read
 * access. The gradient lists sit at the end because top-level vals in one file initialise in
 * declaration order.
 */
package com.welnonex.mobile.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Indigo ───────────────────────────────────────────────
val Indigo900  = Color(0xFF312E81)
val Indigo700  = Color(0xFF4338CA)
val Indigo600  = Color(0xFF4F46E5)
val Indigo500  = Color(0xFF6366F1)
val Indigo400  = Color(0xFF818CF8)
val Indigo200  = Color(0xFFC7D2FE)
val Indigo100  = Color(0xFFE0E7FF)
val Indigo50   = Color(0xFFEEF2FF)

// ─── Teal ─────────────────────────────────────────────────
val Teal900    = Color(0xFF134E4A)
val Teal700    = Color(0xFF0F766E)
val Teal600    = Color(0xFF0D9488)
val Teal400    = Color(0xFF2DD4BF)
val Teal100    = Color(0xFFCCFBF1)

// ─── Violet ───────────────────────────────────────────────
val Violet600  = Color(0xFF7C3AED)
val Violet500  = Color(0xFF8B5CF6)
val Violet400  = Color(0xFFA78BFA)
val Violet100  = Color(0xFFEDE9FE)

// ─── Neutrals ─────────────────────────────────────────────
val Ink900     = Color(0xFF12141C)
val Ink800     = Color(0xFF1A1D26)
val Ink700     = Color(0xFF232733)
val Ink600     = Color(0xFF2E3340)
val Slate600   = Color(0xFF5A6272)
val Slate500   = Color(0xFF6B7484)
val Slate400   = Color(0xFFA8B0C0)
val Slate300   = Color(0xFFD5DAE3)
val Slate200   = Color(0xFFE6EAF1)
val Slate100   = Color(0xFFEEF1F7)
val Snow       = Color(0xFFF4F6FB)
val White      = Color(0xFFFFFFFF)
val NearBlack  = Color(0xFF0B0E14)

// ─── Semantic ─────────────────────────────────────────────
val SuccessGreen      = Color(0xFF16A34A)
/**
 * Each status colour is paired with a Dark constant by name only; nothing here picks between the
 * two.
 */
val SuccessGreenDark  = Color(0xFF4ADE80)
val WarningAmber      = Color(0xFFD97706)
val WarningAmberDark  = Color(0xFFFBBF24)
val DangerRed         = Color(0xFFDC2626)
val DangerRedDark     = Color(0xFFF87171)

// ─── Gradients ────────────────────────────────────────────
val HeroGradient = listOf(Indigo600, Violet600, Indigo500)
/**
 * Some gradient stops are inline literals that have no named constant in this palette.
 */
val HotspotGradient = listOf(Indigo600, Color(0xFF2563EB))
val PppGradient = listOf(Violet600, Teal600)
val IncomeGradient = listOf(Teal600, Color(0xFF059669))
