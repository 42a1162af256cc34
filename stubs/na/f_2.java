/*
 * Stand-in for photodraweeview's tap listener (me.relex:photodraweeview is not served here),
 * under the name its caller uses: hears a tap on the photo at (x, y).
 */
package na;

import android.view.View;

public interface f_2 {
    void a(View view, float x, float y);
}
