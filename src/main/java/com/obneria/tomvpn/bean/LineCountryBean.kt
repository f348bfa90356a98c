package com.obneria.tomvpn.bean

import app.core.model.PersistentModel

/** One country with its lines. */
class LineCountryBean(var line: List<LineBean> = emptyList()) : PersistentModel()
