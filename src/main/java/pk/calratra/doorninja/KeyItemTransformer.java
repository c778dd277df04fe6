/*
 * Scales items in a discrete scroll view and also shades each item's lock card from light grey at
 * the sides to white at the center. The nested Builder uses reflection to put a KeyItemTransformer
 * into the library builder's private transformer field. Without that, build returns the library's
 * plain scaling transformer.
 */
package pk.calratra.doorninja;

import android.graphics.Color;
import android.view.View;

import androidx.cardview.widget.CardView;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.lang.reflect.Field;

public class KeyItemTransformer extends ScaleTransformer {

    private CardView cvLock;

    @Override
    public void transformItem(View view, float position) {
        super.transformItem(view, position);

        // p is 1 for the centered item and falls to 0 one position away. For example, position 0.5
        // gives p = 0.5.
        float p = 1 - Math.abs(position);

        // cache the lock card on the view to avoid repeated lookups
        if(view.getTag(R.id.cvLock)==null)
        {
            cvLock = view.findViewById(R.id.cvLock);
            view.setTag(R.id.cvLock, cvLock);
        }
        else {
            cvLock = (CardView) view.getTag(R.id.cvLock);
        }

        // Hue and saturation are 0, so the color is a grey whose brightness is 0.91 + 0.09p. That
        // gives 1.0 (white) at the center and 0.955 at p = 0.5. Beyond one position, p turns
        // negative and the card gets darker than 0.91.
        cvLock.setCardBackgroundColor(Color.HSVToColor(new float[]{0,0,0.91f+(p*0.09f)}));
    }

    public static class Builder extends ScaleTransformer.Builder
    {

        // swaps the builder's private transformer for a KeyItemTransformer
        KeyItemTransformer.Builder setupTransformer()
        {
            try {
                // This relies on the library builder having a declared field named transformer. If
                // it doesn't, the exception is only printed and the builder keeps the library's
                // ScaleTransformer.
                Field f = ScaleTransformer.Builder.class.getDeclaredField("transformer");

                f.setAccessible(true);
                f.set(this, new KeyItemTransformer());
            } catch (Exception e) {

                e.printStackTrace();
            }
            return this;
        }

    }
}
