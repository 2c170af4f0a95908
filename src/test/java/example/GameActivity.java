package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The example game's one page. The host example tracks it as the game activity; the plug-in records
 * it and hangs its bubble and overlays on it.
 */
public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }
}
