/*
 * Wires up the my-orders screen. It gets MyOrdersViewModel from Koin and passes it, with the
 * caller's arguments unchanged, to MyOrdersScreen.
 */
package ru.meltara.feature.orders.myorders

import androidx.compose.runtime.Composable
import org.koin.androidx.compose.koinViewModel

@Suppress("FunctionNaming")
@Composable
fun MyOrdersScreenAssembler(
    inputModel: MyOrdersInputModel,
    isTabSelected: Boolean = true,
    listStackDepth: Int = 1,
) {
    // A caller that omits the last two arguments gets isTabSelected true and listStackDepth 1.
    val viewModel = koinViewModel<MyOrdersViewModel>()
    MyOrdersScreen(
        inputModel = inputModel,
        isTabSelected = isTabSelected,
        listStackDepth = listStackDepth,
        viewModel = viewModel,
    )
}
