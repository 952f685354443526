create table sql_repository (
    namespace varchar(128) not null,
    name varchar(128) not null,
    sql_content varchar(4000) not null,
    primary key (namespace, name)
);
