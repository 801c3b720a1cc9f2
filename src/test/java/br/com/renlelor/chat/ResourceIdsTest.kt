/*
 * Checks under Robolectric that each static int of every nested class of R resolves to a resource
 * whose type and entry name equal that class and field name, and that the app name string reads
 * back as expected.
 */
package br.com.renlelor.chat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {
    @Test
    fun everyIdOfRJavaResolvesToTheResourceOfItsName() {
        val res = RuntimeEnvironment.getApplication().resources
        val types = R::class.java.declaredClasses
        var checked = 0
        for (type in types) {
            for (field in type.declaredFields) {
                // Fields are static, so the receiver is null.
                val id = field.getInt(null)
                assertEquals(type.simpleName, res.getResourceTypeName(id))
                assertEquals(field.name, res.getResourceEntryName(id))
                checked++
            }
        }
        // Fixed count: adding or removing a resource fails here until it is updated.
        assertEquals(29, checked)
        assertEquals("MapoChat", res.getString(R.string.app_name))
    }
}
