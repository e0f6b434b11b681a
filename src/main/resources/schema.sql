CREATE TABLE IF NOT EXISTS app_info (
    id INT NOT NULL AUTO_INCREMENT,
    app_name VARCHAR(64) NOT NULL,
    app_secret VARCHAR(64) DEFAULT NULL,
    author VARCHAR(64) DEFAULT NULL,
    remark VARCHAR(255) DEFAULT NULL,
    status INT NOT NULL DEFAULT 0,
    create_time DATETIME DEFAULT NULL,
    update_time DATETIME DEFAULT NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS schedule_job_info (
    id INT NOT NULL AUTO_INCREMENT,
    app_id INT NOT NULL,
    app_name VARCHAR(64) DEFAULT NULL,
    job_description VARCHAR(255) NOT NULL,
    author VARCHAR(64) DEFAULT NULL,
    alarm_email VARCHAR(255) DEFAULT NULL,
    schedule_type VARCHAR(50) DEFAULT NULL,
    job_cron VARCHAR(128) DEFAULT NULL,
    glue_type VARCHAR(50) NOT NULL,
    glue_source MEDIUMTEXT,
    glue_updatetime DATETIME DEFAULT NULL,
    job_handler VARCHAR(255) DEFAULT NULL,
    job_param VARCHAR(512) DEFAULT NULL,
    load_balance_strategy VARCHAR(50) DEFAULT NULL,
    executor_block_strategy VARCHAR(50) DEFAULT NULL,
    execute_timeout INT NOT NULL DEFAULT 0,
    fail_retry_count INT NOT NULL DEFAULT 0,
    child_job_id VARCHAR(255) DEFAULT NULL,
    status INT NOT NULL DEFAULT 1,
    trigger_last_time BIGINT NOT NULL DEFAULT 0,
    trigger_next_time BIGINT NOT NULL DEFAULT 0,
    create_time DATETIME DEFAULT NULL,
    update_time DATETIME DEFAULT NULL,
    PRIMARY KEY (id),
    KEY i_app_id (app_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS schedule_job_user (
    id INT NOT NULL AUTO_INCREMENT,
    username VARCHAR(50) NOT NULL,
    password VARCHAR(50) NOT NULL,
    role INT NOT NULL DEFAULT 0,
    permission VARCHAR(255) DEFAULT NULL,
    create_time DATETIME DEFAULT NULL,
    update_time DATETIME DEFAULT NULL,
    PRIMARY KEY (id),
    UNIQUE KEY i_username (username)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS schedule_job_log (
    id BIGINT NOT NULL AUTO_INCREMENT,
    job_id INT NOT NULL,
    app_id INT DEFAULT NULL,
    executor_address VARCHAR(255) DEFAULT NULL,
    executor_handler VARCHAR(255) DEFAULT NULL,
    executor_param VARCHAR(512) DEFAULT NULL,
    trigger_type VARCHAR(50) DEFAULT NULL,
    fail_retry_count INT NOT NULL DEFAULT 0,
    trigger_time DATETIME DEFAULT NULL,
    trigger_code INT NOT NULL DEFAULT 0,
    trigger_msg TEXT,
    handle_time DATETIME DEFAULT NULL,
    handle_code INT NOT NULL DEFAULT 0,
    handle_msg TEXT,
    PRIMARY KEY (id),
    KEY i_job_id (job_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS schedule_job_log_glue (
    id INT NOT NULL AUTO_INCREMENT,
    job_id INT NOT NULL,
    glue_type VARCHAR(50) DEFAULT NULL,
    glue_source MEDIUMTEXT,
    glue_remark VARCHAR(128) DEFAULT NULL,
    add_time DATETIME DEFAULT NULL,
    update_time DATETIME DEFAULT NULL,
    PRIMARY KEY (id),
    KEY i_job_id (job_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

INSERT IGNORE INTO schedule_job_user (username, password, role, create_time, update_time)
VALUES ('admin', MD5('123456'), 1, NOW(), NOW());
