package app.core.model

import java.io.Serializable

/**
 * It is Serializable so subclasses can be stored through PrefsStore.writeValue and writeSetting.
 */
open class PersistentModel : Serializable
