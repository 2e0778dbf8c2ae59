package org.cyberix.softwlc.pcrf.common.pcrf;

/**
 * Field names of the JSON messages. A Java enum, because one of the labels is "name".
 */
public enum JsonMsgLabel {
    _id, amount, ap_domain, ap_id, ap_ip, args, average_down, average_up, avpair, callingstationid,
    apps_id, coa_type, code, command, complete_date, data, empty_coa_send_domain, evicted, filter_id, key,
    limit, message, name, nas_ip, node_id, offset, peak_down, peak_up, port, producerSystem,
    queued_date, secret, sender, service_list, service_name, session, shaper_updated, ssid_domain,
    ssid_name, ssid_shaper_list, subCommand, total, vrf
}
