/*
 * Binds each CoA subcommand to a BrasCoaHandler subclass whose constructor fixes three things: the
 * RADIUS packet code, the CoaCmd, and optionally the name of one request field. All behaviour
 * lives in BrasCoaHandler; these classes differ only in the arguments they pass.
 */
package org.cyberix.softwlc.pcrf.vertx.radius.coa.handlers

import io.vertx.core.Vertx
import io.vertx.reactivex.core.eventbus.EventBus
import org.cyberix.softwlc.pcrf.common.cisco.CoaCmd
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.ap_ip
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.apps_id
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.filter_id
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.service_list
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel.service_name
import org.cyberix.softwlc.pcrf.vertx.radius.coa.BrasCoaHandler
import org.tinyradius.packet.RadiusPacket.COA_REQUEST
import org.tinyradius.packet.RadiusPacket.DISCONNECT_REQUEST

// The CoA commands: each names its packet and the request fields it sends

class ServicesReauthHandler(vertx: Vertx) : BrasCoaHandler(vertx, COA_REQUEST, CoaCmd.servicesReauth, service_list.name)

class FiltersReauthHandler(vertx: Vertx) : BrasCoaHandler(vertx, COA_REQUEST, CoaCmd.filtersReauth, filter_id.name)

class AppsReauthHandler(vertx: Vertx) : BrasCoaHandler(vertx, COA_REQUEST, CoaCmd.appsReauth, apps_id.name)

/**
 * Shares ap_idp's field with DataTunnelUpdateLocationHandler below; only the CoaCmd tells the two
 * apart.
 */
class DataTunnelCreateHandler(vertx: Vertx) : BrasCoaHandler(vertx, COA_REQUEST, CoaCmd.dataTunnelCreate, ap_ip.name)

class DataTunnelUpdateLocationHandler(vertx: Vertx) :
    BrasCoaHandler(vertx, COA_REQUEST, CoaCmd.dataTunnelUpLocation, ap_ip.name)

/**
 * Passes no field name, as do SessionQueryHandler and AccountLoggonHandler.
 */
class DomainUpdateHandler(vertx: Vertx) : BrasCoaHandler(vertx, COA_REQUEST, CoaCmd.domainUpdate)

/**
 * Unlike the rest, it also takes an EventBus. It is the only handler here built with
 * DISCONNECT_REQUEST instead of COA_REQUEST.
 */
class DisconnectHandler(@Suppress("UNUSED_PARAMETER") eventBus: EventBus, vertx: Vertx) :
    BrasCoaHandler(vertx, DISCONNECT_REQUEST, CoaCmd.disconnect)

/**
 * Activate and deactivate pass the same service_name field and differ only in their CoaCmd.
 */
class ServiceActivateHandler(vertx: Vertx) : BrasCoaHandler(vertx, COA_REQUEST, CoaCmd.activateService, service_name.name)

class ServiceDeactivateHandler(vertx: Vertx) :
    BrasCoaHandler(vertx, COA_REQUEST, CoaCmd.deactivateService, service_name.name)

class SessionQueryHandler(vertx: Vertx) : BrasCoaHandler(vertx, COA_REQUEST, CoaCmd.sessionQuery)

class AccountLoggonHandler(vertx: Vertx) : BrasCoaHandler(vertx, COA_REQUEST, CoaCmd.accountLoggon)
