/*
 * Shows one image at a time from the frImages list passed in, starting at selectedImage. show
 * checks the index, loads the image through ImageLoader with the cookies the app holds for its
 * URL, and enables previous and next only when a neighbour exists.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.android.imageloader.ImageLoader;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;

/** One of a post's images, whole, with steps to the previous and next image of the page. */
public class GalleryViewActivity extends Activity {
	private ForumRunnerApplication mainApp;
	private ImageLoader imageLoader = new ImageLoader();
	private ArrayList<HashMap<String, String>> frImages;
	private int current;

	@Override
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (ForumRunnerApplication) getApplicationContext();

		setContentView(R.layout.gallery);

		frImages = (ArrayList<HashMap<String, String>>) getIntent().getSerializableExtra("frImages");
		String selected = getIntent().getStringExtra("selectedImage");

		current = -1;
		// If the selected URL appears more than once, the last match wins.
		for (int i = 0; frImages != null && i < frImages.size(); i++) {
			if (frImages.get(i).get("img").equals(selected)) {
				current = i;
			}
		}
		// When there is no list or the URL is not in it, a one-item list with the selected URL is
		// built, so show always has an entry.
		if (current == -1) {
			HashMap<String, String> image = new HashMap<String, String>();
			image.put("img", selected);
			frImages = new ArrayList<HashMap<String, String>>();
			frImages.add(image);
			current = 0;
		}

		findViewById(R.id.previous).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show(current - 1);
			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show(current + 1);
			}
		});

		show(current);
	}

	private void show(int index) {
		// Out-of-range steps are ignored, so a press past either end leaves the current image.
		if (index < 0 || index >= frImages.size()) {
			return;
		}
		current = index;

		String url = frImages.get(current).get("img");
		String cookie = null;
		// If the URL cannot form a URI or the lookup fails, cookie stays null and the image is
		// requested without cookies.
		try {
			cookie = mainApp.cookieStore.getCookieStringForURI(new URI(url));
		} catch (Exception e) {
			e.printStackTrace();
		}

		ImageView image = (ImageView) findViewById(R.id.image);
		image.setTag(url);
		imageLoader.bind(image, url, null, cookie);

		// With three images at index 0, previous is disabled and next enabled; at index 2 it is
		// the other way round.
		findViewById(R.id.previous).setEnabled(current > 0);
		findViewById(R.id.next).setEnabled(current < frImages.size() - 1);
	}
}
