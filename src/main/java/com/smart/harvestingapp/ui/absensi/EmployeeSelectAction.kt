package com.smart.harvestingapp.ui.absensi

/**
 * Binds one employee to the handler so it can serve as a no-argument click action.
 */
private class EmployeeSelectAction(
    private val onSelect: (EmployeeItem) -> Unit,
    private val emp: EmployeeItem
) : () -> Unit {
    override fun invoke() { onSelect(emp) }
}
