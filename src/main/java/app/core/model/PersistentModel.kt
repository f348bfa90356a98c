package app.core.model

import java.io.Serializable

/**
 * It is Serializable so subclasses can be stored through PrefsStore.save and saveDisk.
 */
open class PersistentModel : Serializable
