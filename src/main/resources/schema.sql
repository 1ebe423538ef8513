-- Tables of this service, and the MT4/MT5 tables that the MT gateway fills in production.
CREATE TABLE IF NOT EXISTS follow_deal_subscribe (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    deal_login BIGINT NOT NULL,
    deal_platform VARCHAR(8) NOT NULL,
    follow_login BIGINT NOT NULL,
    follow_platform VARCHAR(8) NOT NULL,
    -- the follower volume for each followed deal (100 = 1 lot)
    follow_volume INT,
    -- 1 following, 2 removed at FOLLOW-TASK-SERVICE
    status INT NOT NULL DEFAULT 1,
    start_time DATETIME,
    end_time DATETIME,
    -- set when the period ended and the subscription was automatically unsubscribed
    unsubscribe_time DATETIME,
    last_deal_order INT,
    deal_last_open_time DATETIME
);

CREATE TABLE IF NOT EXISTS follow_order_record (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    subscribe_id BIGINT,
    serial VARCHAR(64) NOT NULL,
    comment VARCHAR(64),
    deal_login BIGINT,
    deal_platform VARCHAR(8),
    deal_order INT,
    deal_symbol VARCHAR(32),
    deal_volume INT,
    deal_open_time DATETIME,
    deal_close_time DATETIME,
    deal_close_volume INT,
    deal_total_close_volume INT,
    follow_login BIGINT,
    follow_platform VARCHAR(8),
    follow_order BIGINT,
    follow_symbol VARCHAR(32),
    follow_cmd INT,
    follow_volume INT,
    follow_open_time DATETIME,
    follow_open_price DECIMAL(20, 5),
    follow_sl DECIMAL(20, 5),
    follow_tp DECIMAL(20, 5),
    follow_close_order BIGINT,
    follow_close_time DATETIME,
    follow_close_price DECIMAL(20, 5),
    follow_close_volume INT,
    follow_total_close_volume INT,
    follow_profit DECIMAL(20, 2),
    trade_status INT,
    close_status INT,
    follow_open_time_status INT,
    follow_close_time_status INT,
    force_close INT NOT NULL DEFAULT 0,
    -- 1 the last counted close must be taken back, 2 taken back
    correct INT NOT NULL DEFAULT 0,
    note VARCHAR(255),
    detection_close_time DATETIME,
    add_ip VARCHAR(64),
    add_user BIGINT,
    add_time DATETIME,
    modify_time DATETIME,
    KEY idx_follow_order_record_serial (serial),
    KEY idx_follow_order_record_deal (deal_platform, deal_order)
);

CREATE TABLE IF NOT EXISTS follow_order_abnormal_record (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    serial VARCHAR(64) NOT NULL,
    comment VARCHAR(64),
    follow_login BIGINT,
    follow_platform VARCHAR(8),
    follow_order BIGINT,
    follow_symbol VARCHAR(32),
    follow_cmd INT,
    follow_volume INT,
    follow_open_price DECIMAL(20, 5),
    follow_close_price DECIMAL(20, 5),
    close_status INT,
    add_ip VARCHAR(64),
    add_user BIGINT,
    add_time DATETIME,
    modify_time DATETIME,
    KEY idx_follow_order_abnormal_record_serial (serial)
);

CREATE TABLE IF NOT EXISTS sys_config (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(64) NOT NULL UNIQUE,
    value VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS sys_email_template (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    code VARCHAR(64) NOT NULL,
    subject VARCHAR(255),
    content TEXT
);

-- agents and their remarks
CREATE TABLE IF NOT EXISTS user_info (
    id BIGINT PRIMARY KEY,
    comment VARCHAR(255)
);

-- MT4 trades; an open trade has CLOSE_TIME 1970-01-01, CMD 6 is a balance operation
CREATE TABLE IF NOT EXISTS mt4_trades (
    TICKET INT PRIMARY KEY,
    LOGIN INT NOT NULL,
    SYMBOL VARCHAR(16),
    CMD INT,
    VOLUME INT,
    OPEN_TIME DATETIME,
    OPEN_PRICE DOUBLE,
    SL DOUBLE,
    TP DOUBLE,
    CLOSE_TIME DATETIME NOT NULL DEFAULT '1970-01-01 00:00:00',
    CLOSE_PRICE DOUBLE,
    PROFIT DOUBLE,
    COMMENT VARCHAR(32)
);

-- MT5 open positions
CREATE TABLE IF NOT EXISTS mt5_positions (
    Position BIGINT PRIMARY KEY,
    Login BIGINT NOT NULL,
    Symbol VARCHAR(32),
    Action INT,
    TimeCreate DATETIME,
    PriceOpen DOUBLE,
    PriceSL DOUBLE,
    PriceTP DOUBLE,
    Volume INT,
    Comment VARCHAR(32)
);

-- MT5 deals; Entry 0 opens a position, 1 closes; Action 2 is a balance operation
CREATE TABLE IF NOT EXISTS mt5_deals (
    Deal BIGINT PRIMARY KEY,
    Login BIGINT NOT NULL,
    `Order` BIGINT,
    PositionID BIGINT,
    Action INT,
    Entry INT,
    Time DATETIME,
    Symbol VARCHAR(32),
    Price DOUBLE,
    Volume INT,
    Profit DOUBLE,
    Comment VARCHAR(32)
);
