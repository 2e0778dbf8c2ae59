-- Schema of the cyberix_pcrf database (settings key "sql.pcrf")

CREATE TABLE IF NOT EXISTS shapers (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ap_domain VARCHAR(255) NOT NULL UNIQUE,
    average_up INT,
    average_down INT,
    peak_up INT,
    peak_down INT,
    encoded_xml TEXT
);

CREATE TABLE IF NOT EXISTS ssid_shapers (
    id INT AUTO_INCREMENT PRIMARY KEY,
    shaper_id INT NOT NULL,
    ssid_name VARCHAR(255) NOT NULL,
    ssid_domain VARCHAR(255) NOT NULL,
    average_up INT,
    average_down INT,
    peak_up INT,
    peak_down INT,
    FOREIGN KEY (shaper_id) REFERENCES shapers(id) ON DELETE CASCADE
);

-- read through by the mysqlSsid map
CREATE TABLE IF NOT EXISTS ssids (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ssid_name VARCHAR(255) NOT NULL,
    ssid_domain VARCHAR(255) NOT NULL,
    vlans VARCHAR(255),
    portal_name VARCHAR(255),
    vrf VARCHAR(64),
    UNIQUE (ssid_name, ssid_domain)
);

-- read through by the mysqlNas map
CREATE TABLE IF NOT EXISTS nas (
    ip VARCHAR(64) PRIMARY KEY,
    secret VARCHAR(255) NOT NULL,
    use_vrf BOOLEAN NOT NULL DEFAULT FALSE
);

-- read through by the vrf map
CREATE TABLE IF NOT EXISTS vrf (
    name VARCHAR(64) PRIMARY KEY,
    secret VARCHAR(255) NOT NULL,
    port INT NOT NULL
);

CREATE TABLE IF NOT EXISTS coalog (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    command VARCHAR(64),
    subCommand VARCHAR(64),
    coa_type VARCHAR(16),
    nas_ip VARCHAR(64),
    session VARCHAR(255),
    vrf VARCHAR(64),
    node_id VARCHAR(255),
    code INT,
    message_key VARCHAR(64),
    message TEXT,
    ap_ip VARCHAR(64),
    filter_id VARCHAR(255),
    service_name VARCHAR(255),
    apps_id VARCHAR(255),
    queued_date DATETIME(6),
    complete_date DATETIME(6),
    callingstationid VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS coalog_avpairs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    coalog_id BIGINT NOT NULL,
    avpair VARCHAR(1024),
    FOREIGN KEY (coalog_id) REFERENCES coalog(id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS coalog_service_list (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    coalog_id BIGINT NOT NULL,
    service VARCHAR(255),
    FOREIGN KEY (coalog_id) REFERENCES coalog(id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS coalog_args (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    coalog_id BIGINT NOT NULL,
    arg VARCHAR(1024),
    arg_number INT NOT NULL,
    FOREIGN KEY (coalog_id) REFERENCES coalog(id) ON DELETE CASCADE
);
