// Stand-in for androidx.appcompat (not served on Maven Central): the activity base class the app extends.
package androidx.appcompat.app

import android.app.Activity

open class AppCompatActivity : Activity()
