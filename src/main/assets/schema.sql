-- Schema of the app's local database (R.string.db_name), shipped as an asset.
-- ExternalDbOpenHelper runs it once, when the database file is created: statements end
-- with a semicolon, and lines starting with two dashes are comments.
-- Column types are exact on purpose: DatabaseHelper.updateTable copies from the server's JSON
-- only the columns declared BOOL, INTEGER or TEXT (never fl_upd), and leaves BLOB columns out.
-- fl_upd: NULL or 0 synced, 1 changed here (to upload), 2 deleted here (to delete on the server).

-- firms (Combobox1)
CREATE TABLE predpr (
	p_id TEXT,
	p_name TEXT,
	p_catalog TEXT,
	p_image TEXT,
	fl_upd INTEGER,
	PRIMARY KEY (p_id)
);

-- groups (Combobox2), p_id is a firm or a parent group, g_sup a supplier group
CREATE TABLE tov_gr (
	g_id TEXT,
	g_name TEXT,
	p_id TEXT,
	g_image TEXT,
	g_sup TEXT,
	fl_upd INTEGER,
	PRIMARY KEY (g_id, p_id)
);

-- items (Combobox3, ItemDetails)
CREATE TABLE tov_art (
	g_id TEXT,
	t_article TEXT,
	t_name TEXT,
	t_namebasket TEXT,
	t_cost TEXT,
	ctlg_id TEXT,
	t_image TEXT,
	t_imageprev TEXT,
	t_description TEXT,
	fl_mark INTEGER,
	fl_upd INTEGER,
	PRIMARY KEY (t_article, g_id)
);

-- the basket, never filled from the server
CREATE TABLE basket (
	t_article TEXT,
	p_catalog TEXT,
	qnt INTEGER,
	PRIMARY KEY (t_article, p_catalog)
);

-- item cards (getRcpDetails)
CREATE TABLE tov_kart (
	t_article TEXT,
	t_description TEXT,
	t_image TEXT,
	PRIMARY KEY (t_article)
);

-- every image by file name, img is downloaded by updateImages
CREATE TABLE tov_img (
	filename TEXT,
	img BLOB,
	fl_upd INTEGER,
	PRIMARY KEY (filename)
);

-- firm cards (getPredprDetails)
CREATE TABLE predpr_kart (
	p_id TEXT,
	p_descr TEXT,
	p_image TEXT,
	fl_upd INTEGER,
	PRIMARY KEY (p_id)
);

CREATE TABLE predpr_tov_gr (
	p_id TEXT,
	g_id TEXT,
	fl_upd INTEGER,
	PRIMARY KEY (p_id, g_id)
);

CREATE TABLE predpr_tov_art (
	p_id TEXT,
	t_article TEXT,
	fl_upd INTEGER,
	PRIMARY KEY (p_id, t_article)
);

CREATE TABLE tov_gr_tov_art (
	g_id TEXT,
	t_article TEXT,
	fl_upd INTEGER,
	PRIMARY KEY (g_id, t_article)
);

CREATE TABLE settings (
	name TEXT,
	value TEXT,
	fl_upd INTEGER,
	PRIMARY KEY (name)
);

-- an item's contacts and map data (ItemDetails, Distances, MapActivity)
CREATE TABLE tov_contacts (
	t_article TEXT,
	phone TEXT,
	email TEXT,
	newappcode TEXT,
	latitude TEXT,
	longitude TEXT,
	mapOfflineRadius TEXT,
	mapOfflineZoomMin INTEGER,
	mapOfflineZoomMax INTEGER,
	fl_upd INTEGER,
	PRIMARY KEY (t_article)
);

-- look of the screens: element (header, cell, text, price) and property (fontcolor, ...)
CREATE TABLE styles (
	element TEXT,
	property TEXT,
	value TEXT,
	fl_upd INTEGER,
	PRIMARY KEY (element, property)
);
