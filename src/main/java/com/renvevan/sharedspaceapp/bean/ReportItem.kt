/*
 * Holds one report reason's text and whether it is currently selected.
 */
package com.renvevan.sharedspaceapp.bean

data class ReportItem(var txt: String, var isSelected: Boolean)
