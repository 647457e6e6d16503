/*
 * Casts any object to ViewTranslationCallback; objects of another type throw ClassCastException at
 * the call.
 */
package app.translate;

import android.view.translation.ViewTranslationCallback;

public final class TranslationCallbacks {

  public static ViewTranslationCallback asTranslationCallback(Object source) {
    return (ViewTranslationCallback) source;
  }
}
