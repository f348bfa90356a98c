package com.obneria.tomvpn.bean

import app.core.model.PersistentModel

/** An offered update: version name, notes and download link. */
class UpdateInfoBeanBean(
    var versionName: String = "",
    var content: String = "",
    var downloadUrl: String = ""
) : PersistentModel()
