package com.tortafen.golfcar.presentation.component

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.data.PositionInfo
import com.tortafen.golfcar.jsInterface.JsEvent
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

private val SHARED_WEB_VIEW_ROW_TAG = "SharedWebViewRow"

@Composable
fun SharedWebViewRow(
	modifier: Modifier = Modifier,
	url: String,
	pageId: String = "",
	info: PositionInfo?,
	isNeedUpdatePosition: Boolean = true,
	isSupportExpanded: Boolean = true,
	isFullWidth: Boolean = false,
	onControllerReady: (WebViewJsController) -> Unit = {},
	content: @Composable () -> Unit = {}
) {
	// 2. 雙擊判斷 狀態
	var isFullWidthState by rememberSaveable { mutableStateOf(isFullWidth) }

	// 3. Context
	val context = LocalContext.current

	var webViewSize by remember { mutableStateOf(IntSize.Zero) }

	var lastTapTime by remember { mutableStateOf(0L) }

	// 3.1 Android View 在 Compose 中不會自動隨著狀態重繪
	// 用來做為強制刷新 AndroidView 的 "key"
	var androidViewKey by remember { mutableStateOf(0) }

	val viewModel: WebViewViewModel = koinInject()

	val isPageFinished by viewModel.onPageFinished.collectAsState()

	// Update WebView's url when navigate to other page
	LaunchedEffect(url) {
		viewModel.loadUrl(url)
	}

	// Update player PositionInfo into WebView
	LaunchedEffect(info) {
		// A null position, or updates turned off, leaves the WebView position unchanged.
		if (info != null && isNeedUpdatePosition) {
			viewModel.updateLocation(info)
		}
	}

	// Collection lasts while this composable stays composed and does not restart when the
	// parameters change; the latest onControllerReady is read through this updated state.
	val currentOnControllerReady by rememberUpdatedState(onControllerReady)
	LaunchedEffect(Unit) {
		DebugHelper.debugLog(SHARED_WEB_VIEW_ROW_TAG, " Starting to collect JS events")
		viewModel.jsEvents.collect { event ->
			when (event) {
				is JsEvent.MapReady -> {
					DebugHelper.debugLog(SHARED_WEB_VIEW_ROW_TAG, "JS Event Received: MapReady!")
					// 由當前掛載的 View 其對應的 state 控制
					currentOnControllerReady(viewModel.controller)
				}

				is JsEvent.Unknown -> {
					DebugHelper.debugLog(SHARED_WEB_VIEW_ROW_TAG, "Unknown JS Event: ${event.rawMessage}")
				}
			}
		}
	}

	// Make sure AndroidView is rebuilt when the key is changed.
	LaunchedEffect(pageId) {
		// An empty pageId never forces a rebuild.
		if (pageId.isNotEmpty()) {
			DebugHelper.debugLog(
				SHARED_WEB_VIEW_ROW_TAG,
				"Page changed to: $pageId, force rebuild AndroidView"
			)
			// 每次頁面改變 key +=1
			// AndroidView 會被徹底銷毀並重新建立
			androidViewKey++
			delay(500)

			// Runs half a second after the key change, once the recreated AndroidView has had time
			// to attach.
			viewModel.forceRefreshLayout()
		}
	}

	// The detector is remembered once, so its listener reads the current width mode through this
	// updated state.
	val isFullWidthUpdated by rememberUpdatedState(isFullWidthState)

	// 雙擊判斷
	val detector = remember {
		GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
			override fun onDoubleTap(e: MotionEvent): Boolean {
				if (isSupportExpanded) {
					isFullWidthState = !isFullWidthUpdated
				}
				// Returning true makes the touch listener consume the double tap, so the WebView
				// does not also handle it.
				return true
			}
		})
	}

	Row(
		modifier = modifier
	) {
		// 左邊內容
		if (!isFullWidthState) {
			Box(
				modifier = Modifier
					.weight(0.5f)
					.fillMaxHeight(),
				content = {
					content()
				}
			)
		}

		// The WebView takes half the row, or all of it when the left content is hidden.
		Box(
			modifier = Modifier
				.weight(if (isFullWidthState) 1f else 0.5f)
				.fillMaxHeight()
		) {

			// key() 會在 key 不同時，重建內部的 Composable
			// AndroidView 會被當作新物件，重新建立 WebView
			key(androidViewKey) {
				// The factory reuses the WebView held by the view model, so it is detached from
				// any earlier parent first, because a View can have only one parent.
				AndroidView(
					factory = { ctx ->

						val webView = viewModel.webView

						// 如果 WebView 已經有 Parent，先移除它
						(webView.parent as? ViewGroup)?.removeView(webView)

						// 4. 防止 WebView 攔截雙擊手勢
						webView.setOnTouchListener { _, event ->
							detector.onTouchEvent(event)
						}

						webView
					},
					modifier = Modifier.fillMaxSize()
				)
			}
		}
	}

}
