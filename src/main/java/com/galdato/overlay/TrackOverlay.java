/*
 * Replays a recorded vehicle track on an AMap map. updateTrackData stores the fixes and
 * footprints, resets the seek bar and fits the camera; when that camera move finishes, it draws
 * the route line, start and end pins and a vehicle marker. A background RecordPlayer thread wakes
 * every interval and, while the shared state is PLAYING, advances the shared index and posts
 * PLAY_TICKET to the main-thread handler, which moves the marker and seek bar; at the last index
 * it posts PLAY_OVER. The buttons and seek-bar drags pause playback, set the index directly and
 * then call trackVehicle. associateWith and setPlayStateIndicator must come first, because the
 * data and state paths dereference the seek bar and the indicator.
 */
package com.galdato.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.galdato.R;
import com.galdato.activity.CarTrackHistoryActivity;
import com.galdato.data.CarItemData;
import com.galdato.data.ExtendTrackItem;
import com.galdato.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class TrackOverlay extends Overlay implements AMap.OnMarkerClickListener,
		AMap.InfoWindowAdapter {

	/**
	 * Milliseconds between playback steps; also the frame period of the vehicle marker's two-icon
	 * animation.
	 */
	public static final int DEFAULT_PLAY_INTERVAL = 500;
	/**
	 * Message codes for mHandler: PLAY_TICKET shows the advanced index, PLAY_OVER ends playback,
	 * and ANIMATION_TICKET draws one interpolation frame.
	 */
	public static final int PLAY_TICKET = 1;
	public static final int PLAY_OVER = 2;
	public static final int ANIMATION_TICKET = 5;

	/**
	 * Half-size in screen pixels of the box around the last camera centre; a fix projecting
	 * outside that 40 by 40 box recentres the camera.
	 */
	private static final int RECT_THRESH_HOLD = 20;

	private Context mContext;

	private MapEventCenter mapEventCenter;

	private AMap mAMap;

	private List<LatLng> mFootprints;

	private List<ExtendTrackItem> mTrackData;

	/**
	 * Volatile because the player thread increments it while the UI thread reads and resets it; it
	 * indexes mTrackData and mFootprints and equals the seek bar progress.
	 */
	private volatile int mCurrentPosition;

	/**
	 * Read by the player thread on each wake-up; only PLAYING lets it advance the index.
	 */
	private volatile CarTrackHistoryActivity.PlayState mCurrentState;

	/**
	 * State held before the latest changePlayState call, which onResume restores.
	 */
	private CarTrackHistoryActivity.PlayState mLatestState;

	private RecordPlayer mPlayer;

	private Polyline mFootprintLine;

	private Marker mOriginalMarker;
	private Marker mDestinationMarker;
	private Marker mVehicleMarker;

	private ArrayList<BitmapDescriptor> mVehicleIcons;

	private Handler mHandler;

	private Bitmap mOBitmap;

	private Bitmap mEBitmap;

	private SeekBar mSeekBar;

	private View mPopupWindow;

	private Projection mProjection;

	private LatLng mStartLatLng;

	private LatLng mEndLatLng;

	private LinearInterpolator mInterpolator;

	/**
	 * Length in milliseconds of one ANIMATION_TICKET glide between two fixes.
	 */
	private long mDuration = 500;

	private long mAnimationStartMoment;

	private ImageView mPlayStateIndicator;

	/**
	 * Set by refreshViewRegion and null until the first camera move, so the first tracked fix
	 * always moves the camera.
	 */
	private Rect lastPointRect;

	private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		// State before the drag, restored on release so that a drag made during playback resumes
		// playing.
		private CarTrackHistoryActivity.PlayState mLastState;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			changePlayState(mLastState);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mLastState = mCurrentState;
			changePlayState(CarTrackHistoryActivity.PlayState.PAUSED);
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Programmatic setProgress from moveMagneticHead also fires this callback; only user
			// drags move the vehicle, so the two paths do not call each other in a loop.
			if (fromUser) {
				seekBar.setProgress(progress);
				mCurrentPosition = progress;
				trackVehicle();
			}
		}
	};

	/**
	 * The player thread starts at once but only idles, waking every interval, until the state
	 * becomes PLAYING.
	 */
	public TrackOverlay(Context ctx, MapEventCenter center) {
		mContext = ctx;
		mapEventCenter = center;
		mAMap = mapEventCenter.getAMap();
		mProjection = mAMap.getProjection();
		initHandler();
		mVehicleIcons = new ArrayList<BitmapDescriptor>();
		mVehicleIcons.add(BitmapDescriptorFactory.fromBitmap(BitmapFactory
				.decodeResource(mContext.getResources(),
						R.drawable.arrow_48)));
		mVehicleIcons.add(BitmapDescriptorFactory.fromBitmap(BitmapFactory
				.decodeResource(mContext.getResources(),
						R.drawable.arrow_down_48)));
		mOBitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.nav_route_result_start_point);
		mEBitmap = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.nav_route_result_end_point);
		mCurrentState = CarTrackHistoryActivity.PlayState.PAUSED;
		mPlayer = new RecordPlayer();
		mPlayer.start();
		mInterpolator = new LinearInterpolator();
		initUIStuff();
	}

	/**
	 * The popup view is inflated once and reused for every info window; the holder in its tag
	 * caches the three text views.
	 */
	private void initUIStuff() {
		mPopupWindow = LayoutInflater.from(mContext).inflate(
				R.layout.track_info_pop, null, false);
		TrackItemViewHolder holder = new TrackItemViewHolder();
		holder.mCarState = (TextView) mPopupWindow.findViewById(R.id.car_state);
		holder.mCarSpeed = (TextView) mPopupWindow.findViewById(R.id.car_speed);
		holder.mTimeStamp = (TextView) mPopupWindow.findViewById(R.id.gps_time);
		mPopupWindow.setTag(holder);
	}

	private void initHandler() {
		// A Handler built without a Looper binds to the constructing thread's looper, so the
		// marker and seek-bar updates posted from RecordPlayer run on that thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case PLAY_TICKET:
					trackVehicle();
					moveMagneticHead();
					break;
				case PLAY_OVER:
					changePlayState(CarTrackHistoryActivity.PlayState.STOP);
					reInitPlayerState();
					break;
				case ANIMATION_TICKET:
					// t is the fraction of mDuration that has elapsed; with 250 ms elapsed of 500,
					// t is 0.5 and the marker sits halfway between the two fixes. Frames repost
					// every 16 ms until t reaches 1.
					long elapsed = SystemClock.uptimeMillis()
							- mAnimationStartMoment;
					float t = mInterpolator.getInterpolation((float) elapsed
							/ mDuration);

					double lat = mStartLatLng.latitude * (1 - t)
							+ mEndLatLng.latitude * t;
					double lng = mStartLatLng.longitude * (1 - t)
							+ mEndLatLng.longitude * t;
					mVehicleMarker.setPosition(new LatLng(lat, lng));
					if (t < 1.0) {
						mHandler.sendEmptyMessageDelayed(ANIMATION_TICKET, 16);
					}
					break;
				}
			}
		};
	}

	/**
	 * Drops the marker from 100 screen pixels above its position and lets it land with a bounce
	 * over 1500 ms. The raised point is found in pixels and converted back, so the drop height
	 * stays the same on screen at any zoom.
	 */
	public void jumpPoint(final Marker marker) {
		final Handler handler = new Handler();
		final long start = SystemClock.uptimeMillis();
		final LatLng position = marker.getPosition();
		Point startPoint = mProjection.toScreenLocation(position);
		startPoint.offset(0, -100);
		final LatLng startLatLng = mProjection.fromScreenLocation(startPoint);
		final long duration = 1500;

		final Interpolator interpolator = new BounceInterpolator();
		handler.post(new Runnable() {
			@Override
			public void run() {
				long elapsed = SystemClock.uptimeMillis() - start;
				float t = interpolator.getInterpolation((float) elapsed
						/ duration);
				// At t of 0 the marker is at the raised point and at t of 1 on its real position;
				// the bounce curve rises to 1 with rebounds, which makes the landing bounce.
				double lng = t * position.longitude + (1 - t)
						* startLatLng.longitude;
				double lat = t * position.latitude + (1 - t)
						* startLatLng.latitude;
				marker.setPosition(new LatLng(lat, lng));
				if (t < 1.0) {
					handler.postDelayed(this, 16);
				}
			}
		});
	}

	@Override
	public void addToMap() {
		// Registers through the shared event center rather than directly on the map, so other
		// overlays can receive marker clicks and info-window requests too.
		mapEventCenter.addOnMarkerClickListener(this);
		mapEventCenter.addInfoWindowAdapter(this);
	}

	/**
	 * Called once the camera fit finishes. Markers are created on the first load and afterwards
	 * only moved and shown again.
	 */
	private void loadTrackDataToMap() {
		if (mTrackData == null || mTrackData.isEmpty())
			return;
		cleanMap();
		PolylineOptions options = new PolylineOptions();
		options.addAll(mFootprints);
		options.color(Color.argb(180, 54, 114, 227));
		options.width(6.3f);
		mFootprintLine = mAMap.addPolyline(options);
		if (mOriginalMarker == null) {
			// Anchor at the bottom centre, so the pin's tip marks the first footprint.
			mOriginalMarker = mAMap.addMarker(new MarkerOptions().anchor(0.5f,
					1.0f).position(mFootprints.get(0)).icon(
					BitmapDescriptorFactory.fromBitmap(mOBitmap)));
		} else {
			mOriginalMarker.setPosition(mFootprints.get(0));
			mOriginalMarker.setVisible(true);
		}

		jumpPoint(mOriginalMarker);

		if (mDestinationMarker == null) {
			mDestinationMarker = mAMap.addMarker(new MarkerOptions().anchor(
					0.5f, 1.0f).position(
					mFootprints.get(mFootprints.size() - 1)).icon(
					BitmapDescriptorFactory.fromBitmap(mEBitmap)));
		} else {
			mDestinationMarker.setPosition(mFootprints.get(mFootprints.size() - 1));
			mDestinationMarker.setVisible(true);
		}

		jumpPoint(mDestinationMarker);

		if (mVehicleMarker == null) {
			// A centred anchor makes the rotation by heading turn around the fix; the icon list
			// makes the marker alternate its two frames every DEFAULT_PLAY_INTERVAL.
			mVehicleMarker = mAMap.addMarker(new MarkerOptions().anchor(0.5f,
					0.5f).position(mFootprints.get(mCurrentPosition))
					.icons(mVehicleIcons).period(DEFAULT_PLAY_INTERVAL).title(
							"dummy title"));
		} else {
			mVehicleMarker.setPosition(mFootprints.get(mCurrentPosition));
			mVehicleMarker.setVisible(true);
		}
		// The attached item is what getInfoWindow reads to fill the popup.
		mVehicleMarker.setObject(mTrackData.get(mCurrentPosition));
		mVehicleMarker.setRotateAngle(mTrackData.get(mCurrentPosition)
				.getDirection());
	}

	/**
	 * Pins are hidden rather than removed so loadTrackDataToMap can reuse them; only the line is
	 * removed, because a new one is built each load.
	 */
	private void cleanMap() {
		if (mFootprintLine != null) {
			mFootprintLine.remove();
			mFootprintLine = null;
		}
		if (mOriginalMarker != null) {
			mOriginalMarker.setVisible(false);
		}
		if (mDestinationMarker != null) {
			mDestinationMarker.setVisible(false);
		}
		if (mVehicleMarker != null) {
			mVehicleMarker.setVisible(false);
		}
	}

	@Override
	public void removeFromMap() {
		mapEventCenter.removeOnMarkerClickListener(this);
		mapEventCenter.removeInfoWindowAdapter(this);
		if (mPlayer != null) {
			mPlayer.terminate();
			mPlayer = null;
		}
		if (mFootprintLine != null) {
			mFootprintLine.remove();
			mFootprintLine = null;
		}
		if (mOriginalMarker != null) {
			mOriginalMarker.remove();
			mOriginalMarker.destroy();
			mOriginalMarker = null;
		}
		if (mDestinationMarker != null) {
			mDestinationMarker.remove();
			mDestinationMarker.destroy();
			mDestinationMarker = null;
		}
		if (mVehicleMarker != null) {
			mVehicleMarker.setObject(null);
			mVehicleMarker.remove();
			mVehicleMarker.destroy();
			mVehicleMarker = null;
		}
		mPlayStateIndicator = null;
	}

	/**
	 * Null or empty input is ignored and earlier data stays in place. Track items supply the
	 * camera bounds and the marker data; footprints supply the line and the marker positions.
	 */
	public void updateTrackData(List<ExtendTrackItem> inputData,
			List<LatLng> footprints) {
		if (inputData == null || inputData.isEmpty()) {
			return;
		}
		mTrackData = inputData;
		mFootprints = footprints;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		LatLng latLng = null;
		for (ExtendTrackItem item : mTrackData) {
			latLng = new LatLng(item.getLatitude(), item.getLongitude());
			builder.include(latLng);
		}
		mCurrentPosition = 0;
		mSeekBar.setEnabled(true);
		moveMagneticHead();
		// The maximum is the last index, so the progress maps one-to-one onto fixes: 10 fixes give
		// a range from 0 to 9.
		mSeekBar.setMax(mTrackData.size() - 1);
		mCurrentState = CarTrackHistoryActivity.PlayState.PAUSED;
		// The second argument is the padding in pixels kept around the bounds; drawing waits for
		// onFinish.
		CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
				builder.build(), 8);
		mAMap.animateCamera(update, new AMap.CancelableCallback() {
			@Override
			public void onFinish() {
				loadTrackDataToMap();
			}

			@Override
			public void onCancel() {

			}
		});
	}

	public void setPlayStateIndicator(ImageView playView) {
		mPlayStateIndicator = playView;
	}

	/**
	 * Jumps to the first fix, while handleRewindAction steps back one.
	 */
	public void handlePreviousAction() {
		if (mTrackData == null || mTrackData.isEmpty())
			return;
		changePlayState(CarTrackHistoryActivity.PlayState.PAUSED);
		mCurrentPosition = 0;
		moveMagneticHead();
		trackVehicle();
	}

	public void onPause() {
		changePlayState(CarTrackHistoryActivity.PlayState.PAUSED);
	}

	/**
	 * Restores the state held before the most recent change, normally the one onPause replaced.
	 */
	public void onResume() {
		changePlayState(mLatestState);
	}

	public void onDestroy() {
		removeFromMap();
	}

	/**
	 * Toggles playback. When starting, notify wakes the player out of its timed wait, so the first
	 * step comes without waiting out the rest of the interval; notify needs the same monitor the
	 * thread waits on, its own.
	 */
	public void handlePlayAction() {
		if (mTrackData == null || mTrackData.isEmpty())
			return;
		if (mCurrentState == CarTrackHistoryActivity.PlayState.PLAYING) {
			changePlayState(CarTrackHistoryActivity.PlayState.PAUSED);
		} else {
			moveMagneticHead();
			trackVehicle();
			changePlayState(CarTrackHistoryActivity.PlayState.PLAYING);
			synchronized (mPlayer) {
				mPlayer.notify();
			}
		}
	}

	public void handleForwardAction() {
		if (mTrackData == null || mTrackData.isEmpty())
			return;
		changePlayState(CarTrackHistoryActivity.PlayState.PAUSED);
		int tempPosition = mCurrentPosition + 1;
		// Clamped at the last index, so stepping forward at the end only redraws.
		if (tempPosition <= mTrackData.size() - 1) {
			mCurrentPosition = tempPosition;
		}
		moveMagneticHead();
		trackVehicle();
	}

	public void handleNextAction() {
		if (mTrackData == null || mTrackData.isEmpty())
			return;
		changePlayState(CarTrackHistoryActivity.PlayState.PAUSED);
		mCurrentPosition = mTrackData.size() - 1;
		moveMagneticHead();
		trackVehicle();
	}

	public void associateWith(SeekBar seekBar) {
		mSeekBar = seekBar;
		mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
	}

	/**
	 * Sets progress without fromUser, so the seek-bar listener does not move the vehicle a second
	 * time.
	 */
	private void moveMagneticHead() {
		mSeekBar.setProgress(mCurrentPosition);
	}

	/**
	 * Shows the fix at mCurrentPosition, recentring the camera only when the fix leaves the box.
	 * Index 0 always sets the marker's position directly.
	 */
	private void trackVehicle() {
		if (mTrackData == null || mTrackData.isEmpty())
			return;
		ExtendTrackItem item = mTrackData.get(mCurrentPosition);
		LatLng position = new LatLng(item.getLatitude(), item.getLongitude());
		adjustCamera(position);
		if (mCurrentPosition != 0) {
			// Compared with where the marker stands, which after a seek or a step back is not
			// the previous fix.
			LatLng markerPosition = mVehicleMarker.getPosition();
			Point prevPoint = mProjection.toScreenLocation(markerPosition);
			Point nextPoint = mProjection.toScreenLocation(position);
			// The marker is moved only when the fix differs from its position in both
			// coordinates and screen pixel. Rotation and info-window data are still refreshed.
			if (!position.equals(markerPosition)&& !prevPoint.equals(nextPoint)) {
				mVehicleMarker.setPosition(position);
			}
			mVehicleMarker.setRotateAngle(item.getDirection());
			mVehicleMarker.setObject(item);
		} else {
			mVehicleMarker.setPosition(position);
			mVehicleMarker.setRotateAngle(item.getDirection());
			mVehicleMarker.setObject(item);
		}
	}

	/**
	 * Needs mCurrentPosition of at least 1, since it reads the previous fix. It starts
	 * ANIMATION_TICKET frames gliding the marker from the previous fix to the current one, but
	 * only when the two differ in coordinates and on screen.
	 */
	private void animateToTrackVehicle() {
		ExtendTrackItem item = mTrackData.get(mCurrentPosition - 1);
		mStartLatLng = new LatLng(item.getLatitude(), item.getLongitude());
		item = mTrackData.get(mCurrentPosition);
		mEndLatLng = new LatLng(item.getLatitude(), item.getLongitude());
		mVehicleMarker.setObject(item);

		Point prevPoint = mProjection.toScreenLocation(mStartLatLng);
		Point nextPoint = mProjection.toScreenLocation(mEndLatLng);
		if (!mStartLatLng.equals(mEndLatLng)
				&& !prevPoint.equals(nextPoint)) {
			mAnimationStartMoment = SystemClock.uptimeMillis();
			mHandler.obtainMessage(ANIMATION_TICKET).sendToTarget();
		}
	}

	/**
	 * Copies the current camera position so that zoom, tilt and bearing stay the same and only the
	 * target changes.
	 */
	void moveCameraTo(LatLng position) {
		CameraPosition cameraPosition = new CameraPosition.Builder(mAMap
				.getCameraPosition()).target(position).build();
		CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
		mAMap.animateCamera(update);
	}

	/**
	 * For example, with the last centre at (500, 800) the box spans x from 480 to 520 and y from
	 * 780 to 820; a fix at (515, 790) leaves the camera alone, and one at (530, 790) recentres it.
	 */
	private void adjustCamera(LatLng position) {
		if (lastPointRect == null) {
			refreshViewRegion(position);
		} else {
			Point newPoint = mAMap.getProjection().toScreenLocation(position);
			if (!lastPointRect.contains(newPoint.x, newPoint.y)) {
				refreshViewRegion(position);
			}
		}
	}

	void refreshViewRegion(LatLng position) {
		moveCameraTo(position);
		Point centerPoint = mAMap.getProjection().toScreenLocation(position);
		lastPointRect = new Rect(centerPoint.x - RECT_THRESH_HOLD,	centerPoint.y - RECT_THRESH_HOLD,
				centerPoint.x + RECT_THRESH_HOLD, 	centerPoint.y + RECT_THRESH_HOLD);
	}

	/**
	 * Keeps the outgoing state for onResume and swaps the indicator icon; the indicator must be
	 * set, and removeFromMap clears it.
	 */
	private void changePlayState(CarTrackHistoryActivity.PlayState state) {
		mLatestState = mCurrentState;
		mCurrentState = state;
		if (mCurrentState == CarTrackHistoryActivity.PlayState.PLAYING) {
			mPlayStateIndicator.setImageResource(R.drawable.btn_pause_mv);
		} else {
			mPlayStateIndicator.setImageResource(R.drawable.btn_play_mv);
		}
	}

	public void handleRewindAction() {
		if (mTrackData == null || mTrackData.isEmpty())
			return;
		changePlayState(CarTrackHistoryActivity.PlayState.PAUSED);
		int tempPosition = mCurrentPosition - 1;
		// A step back is clamped at the first index.
		if (tempPosition >= 0) {
			mCurrentPosition = tempPosition;
		}
		moveMagneticHead();
		trackVehicle();
	}

	/**
	 * Runs after PLAY_OVER, once the old thread has returned; a Thread can be started only once,
	 * so a new one is created.
	 */
	private void reInitPlayerState() {
		mCurrentPosition = 0;
		mVehicleMarker.setObject(null);
		mPlayer = new RecordPlayer();
		mPlayer.start();
	}

	class RecordPlayer extends Thread {
		private volatile boolean isActived = true;

		@Override
		public void run() {
			while (isActived) {
				synchronized (this) {
					try {
						// The timed wait releases this monitor, so handlePlayAction's notify can
						// end it early; an interrupt is logged and the loop carries on.
						wait(DEFAULT_PLAY_INTERVAL);
						if (mCurrentState != CarTrackHistoryActivity.PlayState.PLAYING)
							continue;
						// The index is incremented on this thread; the UI thread reads the new
						// value when it handles PLAY_TICKET.
						if (mCurrentPosition < mTrackData.size() - 1) {
							mCurrentPosition += 1;
							mHandler.obtainMessage(PLAY_TICKET).sendToTarget();
						} else {
							mHandler.obtainMessage(PLAY_OVER).sendToTarget();
							// Returning ends this thread; reInitPlayerState starts a replacement
							// when PLAY_OVER is handled.
							return;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		public void terminate() {
			isActived = false;
		}
	}

	static class TrackItemViewHolder {
		public TextView mCarSpeed;
		public TextView mCarState;
		public TextView mTimeStamp;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}

	@Override
	public boolean isDrawnOnTheOverlay(Marker marker) {
		return (mOriginalMarker != null || mDestinationMarker != null || mVehicleMarker != null)
				&& (marker.equals(mOriginalMarker)
						|| marker.equals(mDestinationMarker) || marker
							.equals(mVehicleMarker));
	}

	@Override
	public View getInfoWindow(Marker marker) {
		if (!isDrawnOnTheOverlay(marker))
			return null;
		// 先判断存在性，然后移除
		ViewParent vp = mPopupWindow.getParent();
		// A view can have only one parent at a time, so the shared popup must be detached before
		// it is returned again.
		if (vp != null) {
			ViewGroup vg = (ViewGroup) vp;
			vg.removeView(mPopupWindow);
		}
		TrackItemViewHolder holder = (TrackItemViewHolder) mPopupWindow
				.getTag();
		ExtendTrackItem currentItem = (ExtendTrackItem) marker.getObject();
		if (currentItem != null) {
			holder.mCarState.setText(CarItemData.getStringResByStatus(currentItem.getState()));
			// Speed is shown as a number followed by a kilometres-per-hour unit.
			holder.mCarSpeed.setText(currentItem.getSpeed() + "公里/小时");
	     	holder.mTimeStamp.setText(DisplayUtil.getFullTimeDesc(currentItem.getUtctime()));
		}
		// The listener is set again on each call; closing always hides the vehicle marker's
		// window.
		mPopupWindow.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mVehicleMarker.hideInfoWindow();
			}

		});
		return mPopupWindow;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Only the vehicle marker opens its popup; returning false leaves the map's default click
		// handling in place.
		if (isDrawnOnTheOverlay(marker)&& marker.getId().equals(mVehicleMarker.getId())) {
			mVehicleMarker.showInfoWindow();
		}
		return false;
	}

	/**
	 * After this, any path that reaches moveMagneticHead needs associateWith to be called again
	 * first.
	 */
	public void unAssociateWith() {
		mSeekBar.setOnSeekBarChangeListener(null);
		mSeekBar = null;
	}

}
