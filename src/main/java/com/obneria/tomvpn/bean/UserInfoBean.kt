package com.obneria.tomvpn.bean

import app.core.model.PersistentModel

/** User info; rd is the encoded VPN password. */
class UserInfoBean(var username: String = "", var rd: String = "") : PersistentModel()
