/*
 * Runs a started service that places a 130 by 130 help image over other apps through the
 * WindowManager, starting at the left edge 200 pixels down. Touches on the image go first to a
 * GestureDetector: a tap calls the help button callback held by MyApp, while other touches drag
 * the image by updating the shared layout params. onDestroy removes the image again.
 */
package lantefen.com.parentmdm.util;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;

/**
* This service handles the button click
 *
 */
public class HelpService extends Service {

	private WindowManager windowManager;
	private ImageView helpBtn;
	private GestureDetector gestureDetector;
	Handler handler;

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind; the service is only started and stopped.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		CommonUtils.LogI("HelpService", "HelpService");

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		helpBtn = new ImageView(this);
		helpBtn.setImageResource(R.drawable.b_help);

		gestureDetector = new GestureDetector(this, new SingleTapConfirm());

		handler = new Handler();

		// NOT_FOCUSABLE leaves key input with the app behind the overlay. The touch listener
		// captures this params object and changes it while dragging.
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				130,
				130,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		params.gravity = Gravity.LEFT | Gravity.TOP;
		params.x = 0;
		params.y = 200;


		windowManager.addView(helpBtn, params);
		helpBtn.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				boolean isHandled = false;

				// Events the detector reports as handled, such as a tap accepted by
				// SingleTapConfirm, skip the drag handling below.
				if (gestureDetector.onTouchEvent(event)) {
					isHandled = true;
					CommonUtils.LogI("help", "tap");
					CommonUtils.LogI("help", "MyApp.get().getHelpButtonCallback()" + MyApp.get().getHelpButtonCallback());
					// When no callback is registered, a tap is consumed and does nothing.
					if (MyApp.get().getHelpButtonCallback() != null) {
						MyApp.get().getHelpButtonCallback().onButtonClick();
					}
				} else {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							initialX = params.x;
							initialY = params.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
							isHandled = true;
							CommonUtils.LogI("help", "ACTION_DOWN");

							break;

						case MotionEvent.ACTION_UP:
							isHandled = true;
							CommonUtils.LogI("help", "ACTION_UP");

							break;

						case MotionEvent.ACTION_MOVE:
							// The position follows the finger's total raw offset since
							// ACTION_DOWN. For example, params at (0,200) with a down at raw
							// (50,300) and a move to (80,340) gives (30,240).
							params.x = initialX + (int) (event.getRawX() - initialTouchX);
							params.y = initialY + (int) (event.getRawY() - initialTouchY);
							windowManager.updateViewLayout(helpBtn, params);
							isHandled = true;
							CommonUtils.LogI("connectivity", "ACTION_MOVE");

							break;

						default:
							break;
					}
				}

				return isHandled;
			}
		});

		wifiResetTime = 0;

	}

	private void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}

	private class SingleTapConfirm extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			return true;
		}
	}


	long wifiResetTime = 0;

	@Override
	public void onDestroy() {
		super.onDestroy();
		CommonUtils.LogI("HelpService", "stop");

		if(helpBtn!= null) {
			windowManager.removeView(helpBtn);
		}
	}
}
