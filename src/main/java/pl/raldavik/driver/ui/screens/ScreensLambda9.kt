package pl.raldavik.driver.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Adapts a Boolean callback to screensLambda9. The dialog, error and loading states are shared, so
 * the callee's writes are visible to the caller.
 */
internal class ScreensLambda9(
  private val title: String,
  private val message: String,
  private val context: Context,
  private val dialogOpen: MutableState<Boolean>,
  private val scope: CoroutineScope,
  private val errorText: MutableState<String?>,
  private val loading: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
  /**
   * The Boolean received at call time is passed as the final argument.
   */
  override fun invoke(value: Boolean) = screensLambda9(
      title,
      message,
      context,
      dialogOpen,
      scope,
      errorText,
      loading,
      value
  )
}
