package calvato.kab.sekabar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * Shows the image at the "file_url" intent extra in a zoomable PhotoView loaded by Glide. Leaving
 * the screen uses the same slide-out animation as the other screens.
 */
public class ImagePreviewActivity extends AppCompatActivity {
    PhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives null, which is passed to Glide unchanged.
        String url = getIntent().getStringExtra("file_url");
        setContentView(R.layout.activity_image_preview);
        photoView = findViewById(R.id.image);

        Glide.with(this)
                .load(url)
                .into(photoView);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
