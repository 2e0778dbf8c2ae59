package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.reactivex.core.AbstractVerticle

/** Base of the RADIUS-side verticles: the RxJava 2 verticle */
open class RadiusVerticleVersion2 : AbstractVerticle()
