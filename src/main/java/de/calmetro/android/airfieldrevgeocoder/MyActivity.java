/*
 * Gives subclass screens a helper that loads a string resource as a MessageFormat pattern and
 * fills its {0}, {1} placeholders with the arguments in order.
 */
package de.calmetro.android.airfieldrevgeocoder;

import androidx.appcompat.app.AppCompatActivity;

import java.text.MessageFormat;

public abstract class MyActivity extends AppCompatActivity {
    protected String getFormattedTemplate(int resourceId, Object... args) {
        String template = getResources().getString(resourceId);
        final MessageFormat fmt = new MessageFormat(template);
        return fmt.format(args);
    }
}
