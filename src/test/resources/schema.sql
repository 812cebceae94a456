create table n_author (
	id int auto_increment primary key,
	full_name varchar(64) not null,
	score int default 5,
	created timestamp not null default current_timestamp,
	lock_version bigint not null default 0
);
create table n_book (
	id int auto_increment primary key,
	title varchar(64),
	price decimal(8,2),
	page_count int,
	author_id int,
	foreign key (author_id) references n_author(id)
);
create table n_book_tag (
	book_id int not null,
	tag varchar(16) not null,
	note varchar(64),
	primary key (book_id, tag)
);
create table n_tag (
	id int auto_increment primary key,
	label varchar(20) not null
);
-- a same-named table in another database: its columns must not reach n_author's define
create database norm_other;
create table norm_other.n_author (id int primary key, other_col int);
grant select on norm_other.* to norm@'127.0.0.1';
