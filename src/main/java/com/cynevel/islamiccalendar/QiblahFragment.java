/*
 * Shows a compass dial with a line drawn toward the Qiblah, and turns the dial live as the device
 * moves. The view lookup and setup run from onActivityCreated: they read the stored location, draw
 * the bearing line onto a copy of the compass bitmap, write the bearing text and get the sensors.
 * onResume and onPause register and unregister the sensor listener. onSensorChanged combines the
 * latest gravity and magnetic readings into azimuth, pitch and roll, colours the tilt text and
 * animates the dial. onAccuracyChanged picks the ring background from the accuracies of both
 * sensors.
 */
package com.cynevel.islamiccalendar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class QiblahFragment extends Fragment implements SensorEventListener{
    private ImageView image;

    private View accuracyRing;
    /**
     * Latest accelerometer and magnetometer readings; the heading is computed only after both are
     * non-null.
     */
    float[] mGravity;
    float[] mGeomagnetic;
    Sensor accelerometer;
    Sensor magnetometer;
    /**
     * Angle at which the dial currently rests; each rotation animation starts from here.
     */
    private float currentDegree = 0f;

    private SensorManager mSensorManager;
    TextView tvHeading, qiblahDirection, qiblahLocation;
    /**
     * Set by each magnetometer event and cleared once it is used, so the heading is recomputed
     * once per magnetic reading, not on every accelerometer event.
     */
    boolean isReady = false;
    String degreeTxt = "", pitchTxt = "", rollTxt = "";
    int qiblahLineColor;
    /**
     * Tilt band in degrees. Pitch and roll must both lie within it for the text to be shown green.
     */
    float GREEN_VALUE_MAX = 10;
    float GREEN_VALUE_MIN = -10;
   
    /**
     * Display rotation, read once in populateQiblahView; it decides how the sensor axes are
     * remapped.
     */
    int rotation = 0;
    // -1 until the sensor has reported an accuracy
    int magenticAccuray = -1;
    int gravityAccuray = -1;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.qiblah_layout, container, false);
        return root;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        populateQiblahView(savedInstanceState);
       // Without this call, onCreateOptionsMenu below is never called for this fragment.
       setHasOptionsMenu(true);
    }
    
    public void populateQiblahView(Bundle savedInstanceState) {
        // The rotation is captured only here, so the remapping uses the orientation the screen had
        // when the view was set up.
        rotation = ((WindowManager) this.getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    	super.onCreate(savedInstanceState);
        image = (ImageView) this.getActivity().findViewById(R.id.imageViewCompass);
        qiblahDirection = (TextView) this.getActivity().findViewById(R.id.QiblahDirection);
        qiblahLocation = (TextView) this.getActivity().findViewById(R.id.QiblahLocation);
        
        degreeTxt = getString(R.string.rotation_direction_msg); 
        pitchTxt = getString(R.string.pitch);
        rollTxt = getString(R.string.Roll);
         
        qiblahLineColor = Color.parseColor("#008000");
        accuracyRing = this.getActivity().findViewById(R.id.accuracyRing);
         
        TextView tv = (TextView) this.getActivity().findViewById(R.id.tvQiblahHint);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
         
        // Create Rose Dial
        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.compassnew);
        // The line is drawn on a mutable ARGB copy, because a Canvas cannot draw on the decoded
        // resource bitmap. The copy is cleared to transparent and the original is drawn back on
        // top of it.
        Bitmap bmpR = bmp.copy(Bitmap.Config.ARGB_8888, true);
        bmpR.eraseColor(Color.TRANSPARENT);           
        Canvas qiblahImage = new Canvas(bmpR);    
        qiblahImage.drawBitmap(bmp, 0, 0, null);
        Paint rosePaint = new Paint();
        rosePaint.setColor(qiblahLineColor);
        rosePaint.setStrokeWidth(3);
       if (CalendarUtil.isLocationInitialized(this.getActivity())) {
            // lineAngle converts the bearing (clockwise from north) into a math angle
            // (counterclockwise from east) for cos and sin. For example, bearing 0 gives 90, which
            // points to the top of the dial.
            double lineAngle = 90.0 -  calculateQiblaDirection(CalendarUtil.getLatitude(this.getActivity()),  CalendarUtil.getLongitude(this.getActivity()));
            // atan2 gives a bearing in -180..180, so lineAngle starts in -90..270. For example, a
            // bearing of 120 gives -30, which this step raises to 330.
            if (lineAngle < 0) {
            	lineAngle += 360;
            }
                      
            if (lineAngle >= 360) {
            	lineAngle -= 360;
            }
            // This turns the bearing back into the range 0..360. For example, bearing -45 gives
            // lineAngle 135, then -45, then 315.
            double qiblahAngle = 90 - lineAngle;
            if (qiblahAngle < 0) qiblahAngle += 360;
            String qiblahHeadingDirectionStr = this.getActivity().getString(CalendarUtil.degToDirectionTextResId(qiblahAngle));
            qiblahLocation.setText(CalendarUtil.getLocationLong(this.getActivity()));
            qiblahDirection.setText(String.format(Locale.US, "%.02f", qiblahAngle) + degreeTxt
            		+ " " + this.getActivity().getString(R.string.qiblah_direction_msg)
      				+ " (" + qiblahHeadingDirectionStr + ")");              
            // Both end coordinates use half the width as the radius. At lineAngle 90, cos is 0 and
            // sin is 1, so the end point is directly above the center.
            float lineEndX = getXCordinate(lineAngle, qiblahImage.getWidth() / 2, qiblahImage.getWidth() / 2);
      	    float lineEndY = getYCordinate(lineAngle, qiblahImage.getHeight() / 2, qiblahImage.getWidth() / 2);
      	    qiblahImage.drawLine(qiblahImage.getWidth() / 2, qiblahImage.getHeight() / 2, lineEndX, lineEndY, rosePaint);
        } else {
           qiblahLocation.setText(CalendarUtil.getLocationLong(this.getActivity()));
		   qiblahDirection.setText(getString(R.string.qiblah) + ": ");
        }
        image.setImageBitmap(bmpR);
        
        tvHeading = (TextView) this.getActivity().findViewById(R.id.tvHeading);

        mSensorManager = (SensorManager) this.getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = mSensorManager
                .getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
    
    private float getXCordinate(double angle, int center, int radius) {
		
	  // Converts degrees to radians for Math.cos.
	  return (float) (center + radius * Math.cos(angle * (Math.PI / 180F)));
		
	}

	private float getYCordinate(double angle, int center, int radius) {
		
      // The sine is subtracted because canvas y grows downward, so a positive angle moves the
      // point up.
      return (float) (center - radius * Math.sin(angle * (Math.PI / 180F)));
	    
	}
	
	/**
	 * Initial great-circle bearing from the given point: atan2(sin Δλ, cos φ1·tan φ2 − sin φ1·cos
	 * Δλ), converted to degrees. It is measured clockwise from north and lies in -180..180.
	 */
	private static double calculateQiblaDirection(double latitude, double longitude) {
		   // Lat2 / Long2: Kaaba position in radians
		   double Lat1 = Math.PI * latitude / 180, Long1 = Math.PI * longitude / 180, Lat2 = 0.37389315900848524,
		         Long2 = 0.6951018092162696;
		   double qiblaDir = Math.atan2(Math.sin(Long2 - Long1),
		         Math.cos(Lat1) * Math.tan((Lat2)) - Math.sin(Lat1) * Math.cos(Long2 - Long1)) * (180 / Math.PI);
		   return qiblaDir;
	}

    @Override
    public void onResume() {
        super.onResume();

        // Both sensors report to this fragment; onPause removes both with a single unregister
        // call.
        mSensorManager.registerListener(this, accelerometer,
                SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, magnetometer,
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();

        // to stop the listener and save battery
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The arrays are cloned because the sensor framework may reuse event.values for later
            // events.
            mGravity = event.values.clone();
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            isReady = true;
            mGeomagnetic = event.values.clone();
        }

        if (mGravity != null && mGeomagnetic != null && isReady) {
            isReady = false;
            
            float R[] = new float[9];
            float outR[] = new float[9];
            float I[] = new float[9];

            // getRotationMatrix returns false when the readings cannot give a usable matrix. The
            // remap below still runs, but its result is used only on success.
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity,
                    mGeomagnetic);
            // In landscape the device axes are swapped, and upside down they are reversed, so they
            // are remapped to keep the azimuth relative to the screen.
            if (rotation == Surface.ROTATION_180) {
               SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, outR);
            } else if (rotation == Surface.ROTATION_90) {
               SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, outR); 
            } else if (rotation == Surface.ROTATION_270) {
            	SensorManager.remapCoordinateSystem(R, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, outR);
            } else {
               // In portrait the device axes already match the screen, so no remapping is needed.
               outR = R;
            }

            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(outR, orientation);
                
                // getOrientation returns radians in the order azimuth, pitch, roll.
                float azimuth = (float) Math.toDegrees(orientation[0]);
                float pitch = (float) Math.toDegrees(orientation[1]);               
                float roll = (float) Math.toDegrees(orientation[2]);               

                // Example: pitch 4 and roll -12 puts roll outside ±10, so the text turns red and
                // normal weight.
                if (pitch <= GREEN_VALUE_MAX && pitch >= GREEN_VALUE_MIN && roll <= GREEN_VALUE_MAX && roll >= GREEN_VALUE_MIN) {
                	tvHeading.setTextColor(qiblahLineColor);
                    tvHeading.setTypeface(null, Typeface.BOLD);
                } else {
                	tvHeading.setTextColor(Color.RED);
                    tvHeading.setTypeface(null, Typeface.NORMAL);
                }
                tvHeading.setText(pitchTxt + "= " + String.format(Locale.US, "%.0f", pitch) + " " + rollTxt + "= " + String.format(Locale.US, "%.0f", roll) 
                		);
                
                // The dial turns against the azimuth so its north mark keeps pointing north. For
                // example, an azimuth of 30 rotates the dial to -30.
                float heading = -azimuth;

                // create a rotation animation (reverse turn degree degrees)
                RotateAnimation ra = new RotateAnimation(
                        this.currentDegree,
                        heading,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);

                // how long the animation will take place
                ra.setDuration(210);

                // keep the final rotation after the animation ends
                ra.setFillAfter(true);

                // Start the animation
                image.startAnimation(ra);
                // The next animation starts from this angle, so successive turns join up without a
                // jump.
                this.currentDegree = heading;
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	
    	if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
    		magenticAccuray = accuracy;
    	}
    	if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
    		gravityAccuray = accuracy;
    	}
    	// Until both sensors have reported an accuracy, the ring is left unchanged.
    	if (magenticAccuray == -1 || gravityAccuray == -1) {
    		// wait until both sensors have reported an accuracy
    	}
        else if (magenticAccuray == SensorManager.SENSOR_STATUS_ACCURACY_HIGH
        		&& gravityAccuray == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            // The high ring needs both sensors at high accuracy. Otherwise the worst level
            // reported wins, checked in the order unreliable, low, medium. For example, magnetic
            // high with gravity medium gives the medium ring.
            accuracyRing.setBackgroundResource(R.drawable.qibla_accuracy_high_ring);
        } else if (magenticAccuray == SensorManager.SENSOR_STATUS_UNRELIABLE
        		|| gravityAccuray == SensorManager.SENSOR_STATUS_UNRELIABLE) {
        	accuracyRing.setBackgroundResource(R.drawable.qibla_accuracy_unreliable_ring);
        } 
        else if (magenticAccuray == SensorManager.SENSOR_STATUS_ACCURACY_LOW
        		|| gravityAccuray == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
        	accuracyRing.setBackgroundResource(R.drawable.qibla_accuracy_low_ring);
        }
        else if (magenticAccuray == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
        		|| gravityAccuray == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
        	accuracyRing.setBackgroundResource(R.drawable.qibla_accuracy_medium_ring);
        }
    }

    private void setActionBarProperties() {
 	   ActionBar actionBar =  ((AppCompatActivity)this.getActivity()).getSupportActionBar();
       actionBar.setDisplayHomeAsUpEnabled(true);
   }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
    	// Removes the calendar-selection and new-event items if they are present, so neither
    	// appears while this screen is shown.
    	if (menu != null) {
    		 if (menu.findItem(R.id.menu_select_calendars) != null) {
    		    menu.removeItem(R.id.menu_select_calendars);
    		 }
    		 if (menu.findItem(R.id.menu_calendar_new_event) != null) {
    		    menu.removeItem(R.id.menu_calendar_new_event);
    		 }
    	}    	
   }
}
