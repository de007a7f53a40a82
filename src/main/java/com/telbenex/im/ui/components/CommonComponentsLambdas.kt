package com.telbenex.im.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits Row-scoped slots. The inner call goes to the same-named function, not
 * this property, so it never recurses.
 */
val CommonComponentsLambda1: @Composable RowScope.() -> Unit =
    @Composable {
        CommonComponentsLambda1()
    }

val CommonComponentsLambda2: @Composable RowScope.() -> Unit =
    @Composable {
        CommonComponentsLambda2()
    }

val CommonComponentsLambda3: @Composable () -> Unit =
    @Composable {
        CommonComponentsLambda3()
    }

val CommonComponentsLambda4: @Composable () -> Unit =
    @Composable {
        CommonComponentsLambda4()
    }

val CommonComponentsLambda5: @Composable () -> Unit =
    @Composable {
        CommonComponentsLambda5()
    }

val CommonComponentsLambda6: @Composable () -> Unit =
    @Composable {
        CommonComponentsLambda6()
    }
