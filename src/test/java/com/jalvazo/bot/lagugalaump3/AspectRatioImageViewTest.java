package com.jalvazo.bot.lagugalaump3;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** A view with a 100x50 image, built from layout attributes. */
	private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio) {

		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.addAttribute(R.attr.referenceView, "@android:id/content");
		}
		AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(100);
		image.setIntrinsicHeight(50);
		view.setImageDrawable(image);
		return view;
	}

	/** Lays out the view in a frame, at a layout size of width x height pixels. */
	private static void layOut(View view, int width, int height) {

		FrameLayout frame = new FrameLayout(view.getContext());
		frame.addView(view, new FrameLayout.LayoutParams(width, height));
		frame.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, width, height);
	}

	private static void assertSize(int width, int height, View view) {

		assertEquals(width + "x" + height, view.getWidth() + "x" + view.getHeight());
	}

	@Test
	public void adjustFlagsSizeTheViewToTheImageRatio() {

		// both: as large as fits, 300x200 with a 100x50 image gives 300x150
		AspectRatioImageView both = view("width|height", null, null);
		layOut(both, 300, 200);
		assertSize(300, 150, both);

		// width: the width stays and the height follows, padding added back
		AspectRatioImageView width = view("width", null, null);
		width.setPadding(10, 10, 10, 10);
		layOut(width, 300, 200);
		assertSize(300, 160, width);

		// height: the height stays and the width follows
		AspectRatioImageView height = view("height", null, null);
		layOut(height, 300, 100);
		assertSize(200, 100, height);
	}

	@Test
	public void onlyAReferenceAncestorCapsTheSize() {

		// 400x300 reference ancestor, capped at half its width and a quarter of its height:
		// 200x75, so the image scales by 1.5 to 150x75
		AspectRatioImageView capped = view("width|height", "0.5", "0.25");
		FrameLayout reference = new FrameLayout(context);
		reference.setId(android.R.id.content);
		reference.addView(capped);
		layOut(reference, 400, 300);
		assertSize(150, 75, capped);

		// a view with that id that is not an ancestor gives no cap
		AspectRatioImageView free = view("width|height", "0.5", "0.25");
		FrameLayout root = new FrameLayout(context);
		root.addView(free);
		View sibling = new View(context);
		sibling.setId(android.R.id.content);
		root.addView(sibling);
		layOut(root, 400, 300);
		assertSize(400, 200, free);
	}
}
