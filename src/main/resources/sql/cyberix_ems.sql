-- Schema of the cyberix_ems database (settings key "sql.ems"): the object tree and its properties.
-- An ESR is a node of etype 'ESR' or 'WLC' with the properties IpAddress (its CoA address),
-- Station, EsrMode (Master or Client) and IsBras (true or false); only those with IpAddress and
-- Station and EsrMode absent or Master are loaded. A node's Domain property names its domain, and
-- nodes without one inherit their parent's (CYBERIX_MAIN_TREE.pid).

CREATE TABLE IF NOT EXISTS CYBERIX_MAIN_TREE (
    id INT AUTO_INCREMENT PRIMARY KEY,
    pid INT,
    ename VARCHAR(255),
    etype VARCHAR(64),
    esubtype VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS CYBERIX_OBJ_PROP (
    id INT AUTO_INCREMENT PRIMARY KEY,
    pid INT NOT NULL,
    ename VARCHAR(255) NOT NULL,
    evalue VARCHAR(1024)
);
