package com.obneria.tomvpn.bean

import app.core.model.PersistentModel

/** Init reply; emailVerificationSwitch "1" means registration needs the emailed code. */
class InitBean(var emailVerificationSwitch: String = "0") : PersistentModel()
