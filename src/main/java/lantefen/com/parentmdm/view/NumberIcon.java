/*
 * A composite icon made of a main image, a grey overlay and badge slots: a number on the right or
 * left, a small image on the right, and centred text, inflated from view_numbericon. Both
 * constructors inflate the layout before loadView looks up the children, and loadView shows only
 * the right-hand number at first. Each setter changes which badge views are visible. The image and
 * overlay methods change or dim the main image without touching the badges.
 */
package lantefen.com.parentmdm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;

public class NumberIcon extends RelativeLayout {

		private int position;
		private Drawable image;
		private ImageView imageButton;
		private ImageView grey_layer;
		private int number;
		private TextView textViewRight;
		private TextView textViewLeft;
		private ImageView imageRight;
		private TextView textViewCenter;

		public NumberIcon(Context context, AttributeSet attrs) {
			super(context, attrs);

			number = 0;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_numbericon, this);
			// Attributes are read by their index in the NumberIcon styleable: 0 is the image, 2
			// the number and 3 the position. These indices must match the order of the attributes
			// in the styleable.
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NumberIcon);

			image = ta.getDrawable(0);
			number = ta.getInt(2, 0); // 0 is default
			position = ta.getInt(3, 1); // 1 is default
			ta.recycle();

			loadView();
		}
		
		/**
		 * This constructor reads no attributes, so image stays null and number stays 0, and the
		 * right badge shows "0".
		 */
		public NumberIcon(Context context) {
			super(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.view_numbericon, this);
			
			loadView();
		}
		
		private void loadView(){
			imageButton = (ImageView) findViewById(R.id.img);	
			grey_layer = (ImageView) findViewById(R.id.grey_layer);
			textViewRight = (TextView) findViewById(R.id.num_right);
			textViewLeft = (TextView) findViewById(R.id.num_left);
			textViewCenter = (TextView) findViewById(R.id.text_view_center);
			imageRight = (ImageView)findViewById(R.id.image_right);

			grey_layer.setVisibility(View.GONE);

			if(image != null)
				imageButton.setImageDrawable(image);
			
			// Both number views get the same value, but only the right one stays visible.
			textViewRight.setText(String.valueOf(number));
			textViewLeft.setText(String.valueOf(number));
			textViewLeft.setVisibility(View.GONE);
			imageRight.setVisibility(GONE);
			textViewCenter.setVisibility(GONE);



		}
		
		/**
		 * For example, setRightNumber(3) shows "3" on the right and hides the left number, the
		 * small icon and the centred text.
		 */
		public void setRightNumber(int number){
			this.number = number;
			textViewRight.setVisibility(View.VISIBLE);
			textViewRight.setText(String.valueOf(this.number));
			textViewLeft.setVisibility(View.GONE);
			imageRight.setVisibility(GONE);
			textViewCenter.setVisibility(GONE);
		}

		public void setLeftNumber(int number){
			this.number = number;
			textViewLeft.setVisibility(View.VISIBLE);
			textViewLeft.setText(String.valueOf(this.number));
			textViewRight.setVisibility(View.GONE);
			imageRight.setVisibility(View.GONE);
			textViewCenter.setVisibility(GONE);
		}

		/**
		 * Hides both number badges but leaves the centred text as it is.
		 */
		public void setSmallIcon(int resource){
			CommonUtils.LogI("setSmallIcon", "setSmallIcon: "+resource);
			textViewLeft.setVisibility(View.GONE);
			textViewRight.setVisibility(View.GONE);
			imageRight.setVisibility(View.VISIBLE);
			imageRight.setImageResource(resource);

		}

		/**
		 * Does not hide the other badges, so this text can appear next to a number or the small
		 * icon.
		 */
		public void setString(String text){
			textViewCenter.setVisibility(VISIBLE);
			textViewCenter.setText(text);
		}
		public void setTextSize(int size){
			textViewCenter.setTextSize(size);
		}
		/**
		 * Hides only the right number. A left number or the small icon stays visible.
		 */
		public void hideNumber(){
			textViewRight.setVisibility(View.GONE);
		}
		
		public void setImage(Drawable image){
			this.image = image;
			// Unlike the resource and bitmap setters, this one also stores the drawable in the
			// image field.
			if(imageButton != null)
				imageButton.setImageDrawable(image);
		}
		
		public void setImageResource(int resource){
			if(imageButton != null)
				imageButton.setImageResource(resource);
		}
		
		public void setImageBitmap(Bitmap image){
			if(imageButton != null)
				imageButton.setImageBitmap(image);
		}
		
		/**
		 * Only shows the grey overlay. Nothing in this class changes how clicks on the image are
		 * handled.
		 */
		public void disableButton(){
			if(grey_layer != null)
				grey_layer.setVisibility(VISIBLE);
		}
		
		public void enableButton(){
			if(grey_layer != null)
				grey_layer.setVisibility(GONE);
		}

		public ImageView getImageButton(){
			return imageButton;
		}
	}
