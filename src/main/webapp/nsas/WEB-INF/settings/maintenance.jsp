<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NSAS - Maintenance</title></head>
<body>
<h1>Maintenance ${conf.serverName}</h1>
<p>${message}</p>

<h2>Export</h2>
<p><a href="maintenance?action=export">Exporter la base et les données</a></p>

<h2>Import</h2>
<form method="post" action="maintenance?action=import" enctype="multipart/form-data">
	<input type="file" name="fichier"> <input type="submit" value="Importer">
</form>

<h2>Règles iptables</h2>
<p style="font-family: monospace">${iptablesRules}</p>

<h2>Logs</h2>
<div>${logs}</div>
</body>
</html>
