/*
 * Boots one cluster member from a JSON settings file. startPcrf configures and starts an embedded
 * Hazelcast member with TCP/IP join and maps read through from the PCRF database, builds a
 * clustered Vert.x on that member, and deploys the CoA executor and shaper verticles. main exits
 * with status 1 when the returned future fails.
 */
package org.cyberix.softwlc.pcrf.vertx

import com.hazelcast.config.Config
import com.hazelcast.core.Hazelcast
import com.hazelcast.map.MapLoader
import io.vertx.core.DeploymentOptions
import io.vertx.core.Future
import io.vertx.core.Vertx
import io.vertx.core.VertxOptions
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.spi.cluster.hazelcast.ConfigUtil
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.system.exitProcess
import org.apache.logging.log4j.LogManager
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.hazelcast.mysql.NasMapLoader
import org.cyberix.softwlc.pcrf.common.database.PcrfDatabase
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfMapLoader
import org.cyberix.softwlc.pcrf.hazelcast.wireless.SsidMapLoader
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.BrasCoaExecutorVerticle
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperCommandVerticle
import org.cyberix.softwlc.pcrf.vertx.shaper.ShaperCommon

private val logger = LogManager.getLogger("org.cyberix.softwlc.pcrf.vertx.PcrfLauncher")

/**
 * Starts a cluster member from the settings file: a Hazelcast member that joins the members named
 * under "cluster" over TCP/IP, with the mysqlNas, vrf and mysqlSsid maps read through from
 * "sql.pcrf"; a clustered Vert.x over it; and both verticles, given the settings as config.
 */
fun startPcrf(settingsPath: String): Future<Vertx> {
    // A missing file or text that is not a JSON object throws here, before any future exists, so
    // main's failure branch never sees it.
    val settings = JsonObject(Files.readString(Path.of(settingsPath)))
    val cluster = settings.getJsonObject("cluster", JsonObject())
    // The host name is resolved to a numeric address, and both the Hazelcast interface and the
    // event bus bind to that address.
    val host = InetAddress.getByName(cluster.getString("host", "localhost")).hostAddress
    val pcrfDb = settings.getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT)

    val hzConfig: Config = ConfigUtil.loadConfig()
    hzConfig.clusterName = cluster.getString("name", "pcrf")
    hzConfig.setProperty("hazelcast.logging.type", "log4j2")
    hzConfig.setProperty("hazelcast.phone.home.enabled", "false")
    hzConfig.networkConfig.port = cluster.getInteger("port", 5701)
    hzConfig.networkConfig.interfaces.setEnabled(true).addInterface(host)
    hzConfig.networkConfig.join.multicastConfig.isEnabled = false
    // With multicast off, the member joins only the addresses listed under cluster.members; when
    // none are listed, it lists only itself and forms a one-member cluster.
    hzConfig.networkConfig.join.tcpIpConfig.setEnabled(true)
        .setMembers(cluster.getJsonArray("members", JsonArray().add(host)).map { InetAddress.getByName(it.toString()).hostAddress })
    // the member attribute by which the cluster manager of a given instance finds its Vert.x node
    hzConfig.memberAttributeConfig.setAttribute("__vertx.nodeId", UUID.randomUUID().toString())
    // Each loader becomes its map's store, so a get on an absent key loads the row from the
    // database; the NAS and VRF loaders have a keys query, while the SSID loader's loadAllKeys
    // gives null.
    mapOf<String, MapLoader<*, *>>(
        DbConst.MYSQL_NAS to NasMapLoader(pcrfDb),
        PcrfDatabase.vrf.name to VrfMapLoader(pcrfDb),
        "mysqlSsid" to SsidMapLoader(pcrfDb)
    ).forEach { (map, loader) ->
        hzConfig.getMapConfig(map).mapStoreConfig.setEnabled(true).implementation = loader
    }
    val hazelcast = Hazelcast.newHazelcastInstance(hzConfig)

    val options = VertxOptions().setClusterManager(HazelcastClusterManager(hazelcast))
    options.eventBusOptions.host = host
    val config = DeploymentOptions().setConfig(settings)
    // Vert.x joins the cluster through the Hazelcast instance started above instead of creating
    // its own.
    return Vertx.clusteredVertx(options).compose { vertx ->
        val rxVertx = io.vertx.reactivex.core.Vertx.newInstance(vertx)
        // The returned future fails if either deployment fails, and otherwise yields the Vert.x
        // instance.
        Future.all(
            vertx.deployVerticle(BrasCoaExecutorVerticle(), config),
            vertx.deployVerticle(ShaperCommandVerticle(ShaperCommon(rxVertx, settings)), config)
        ).map(vertx)
    }
}

fun main(args: Array<String>) {
    val settingsPath = args.firstOrNull() ?: "conf/settings.json"
    startPcrf(settingsPath).onComplete { res ->
        if (res.succeeded()) {
            logger.info("BrasCoaExecutorVerticle and ShaperCommandVerticle started with $settingsPath")
        } else {
            logger.error("Start failed", res.cause())
            exitProcess(1)
        }
    }
}
