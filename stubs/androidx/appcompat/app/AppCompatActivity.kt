// Stand-in for androidx.appcompat (not served on Maven Central): the activity base class the app extends.
package androidx.appcompat.app

import androidx.fragment.app.FragmentActivity

open class AppCompatActivity : FragmentActivity()
