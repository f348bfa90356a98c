package com.obneria.tomvpn.bean

import app.core.model.PersistentModel

/** Login reply: the session sent with later requests. */
class LoginBean(var session: String = "") : PersistentModel()
