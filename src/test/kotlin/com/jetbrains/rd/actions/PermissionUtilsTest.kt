/*
 * Tests how a Presentation works out which permissions an action still needs for a client session.
 * Requirements come from an ActionFilterProvider, registered in init, that answers from the
 * mutable reqs map keyed by action id. Those requirements become file, all-IDE or owner
 * permissions, and permissions already granted are left out. The registry flag and the extension
 * are set up for each test instance and undone in tearDown. The granted helper turns on the
 * isGranted flag of permission objects only for the length of one block.
 */
package com.jetbrains.rd.actions

import com.intellij.openapi.actionSystem.*
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.remoting.owner
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.*
import com.intellij.platform.ide.core.permissions.*
import com.intellij.platform.ide.core.permissions.impl.IdePermission
import com.jetbrains.rd.ide.model.PermissionModel
import kotlin.test.*
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class PermissionUtilsTest {
    /**
     * An access level that is not a FileAccessLevel, used to show that unknown levels fall back to
     * all IDE permissions.
     */
    private enum class Other : AccessLevel { A }

    private val flag = "ide.permissions.api.enabled"
    /**
     * Read before init changes the flag, so tearDown can put back whatever the registry held.
     */
    private val flagWas = Registry.`is`(flag)
    private val disposable = Disposer.newDisposable()
    private val session = ClientAppSession("s")
    private val reqs = mutableMapOf<String, AccessRequirements>()

    init {
        Registry.setValue(flag, true)
        // Registered against disposable, so disposing it in tearDown removes the provider and its
        // lookups into reqs.
        ActionFilterProvider.EP_NAME.addExtension(object : ActionFilterProvider {
            override fun getAccessRequirements(session: ClientAppSession, actionId: String, action: AnAction) = reqs[actionId]
        }, object : PluginDescriptor {}, disposable)
    }

    @AfterEach
    fun tearDown() {
        Disposer.dispose(disposable)
        Registry.setValue(flag, flagWas)
    }

    private fun perms(id: String?, action: AnAction = AnAction()) = Presentation().getPermissions(session, action, id)

    private fun granted(vararg ps: Permission, block: () -> Unit) {
        // The finally resets the flags even when the block fails, so a grant never leaks into
        // later assertions.
        ps.forEach { (it as IdePermission).isGranted = true }
        try { block() } finally { ps.forEach { (it as IdePermission).isGranted = false } }
    }

    @Test
    fun `a registered action's requirements give the permissions it lacks`() {
        val action = AnAction()
        ActionManager.getInstance().registerAction("test.write", action)
        reqs["test.write"] = AccessRequirements.Listed(listOf(FileAccessLevel.WRITE))
        // The id is null here, so the requirements are found through the id the action was
        // registered under.
        assertEquals(listOf(projectFilesWrite), perms(null, action))
        // With nothing left to grant, the result is null rather than an empty list.
        granted(projectFilesWrite) { assertNull(perms(null, action)) }
    }

    @Test
    fun `flag, recorded, disabled and RequiresPermissions come first`() {
        val recorded = listOf<Permission>(owner)
        val disabled = Presentation().apply { isEnabled = false }
        disabled.putClientProperty(ActionUtil.UNSATISFIED_PERMISSIONS, recorded)
        // A disabled presentation returns the recorded list as the same instance, even with the
        // owner granted and no action given.
        granted(owner) { assertSame(recorded, disabled.getPermissions(session, null)) }
        // A disabled presentation without a recorded list gives null, where the same id on an
        // enabled one gives the owner permission.
        assertNull(Presentation().apply { isEnabled = false }.getPermissions(session, AnAction(), "x"))
        assertNull(perms("x", object : AnAction(), RequiresPermissions {}))
        assertNull(Presentation().getPermissions(session, null))
        Registry.setValue(flag, false)
        // With the flag off, even a recorded list is ignored.
        assertNull(disabled.getPermissions(session, AnAction(), "x"))
    }

    @Test
    fun `requirements map to file, all IDE or owner permissions`() {
        fun listed(vararg levels: AccessLevel) = AccessRequirements.Listed(levels.asList())
        reqs += mapOf("r" to listed(FileAccessLevel.READ), "w" to listed(FileAccessLevel.WRITE), "none" to listed(),
            "rw" to listed(FileAccessLevel.READ, FileAccessLevel.WRITE), "other" to listed(Other.A), "own" to AccessRequirements.OwnerOnly)
        assertEquals(listOf(projectFilesRead), perms("r"))
        assertEquals(listOf(projectFilesWrite), perms("w"))
        // Both file levels together, no levels, a non-file level, and a null id for an
        // unregistered action all need every IDE permission.
        for (id in listOf("rw", "none", "other", null)) assertEquals(allIdePermissions, perms(id), id)
        assertEquals(listOf(owner), perms("own"))
        // An id with no requirements at all asks for the owner.
        assertEquals(listOf(owner), perms("unknown"))
    }

    @Test
    fun `granted permissions are filtered out and model ids round trip`() {
        granted(projectFilesRead) {
            // Only the granted permission is taken out of the full set.
            assertEquals(allIdePermissions - projectFilesRead, perms(null))
            // fromModel resolves a known id to the permission itself, so it reflects the grant,
            // and an unknown id such as p.x still gives an object with that id.
            assertTrue(PermissionModel(projectFilesRead.id).fromModel().isGranted)
        }
        assertFalse(PermissionModel(projectFilesRead.id).fromModel().isGranted)
        assertEquals("p.x", PermissionModel("p.x").fromModel().id)
        assertEquals(PermissionModel("p.x"), BackendPermission("p.x").toModel())
    }
}
