package com.obneria.tomvpn.bean

import app.core.model.PersistentModel

/** One line (server); ping is its 0-100 quality, check marks the current line. */
class LineBean(
    var ip: String = "",
    var ping: Long = 0,
    var countryId: String = "",
    var check: Boolean = false,
    var srvPort: String = "",
    var nationalFlag: String = ""
) : PersistentModel()
