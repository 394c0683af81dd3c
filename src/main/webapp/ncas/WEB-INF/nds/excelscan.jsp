<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Découverte par liste Excel</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Découverte par liste Excel</h1>
<p>Classeur .xlsx : première feuille, une ligne de titre puis nom d'hôte (colonne A) et adresse IP (colonne B).</p>
<form method="post" action="excelscan" enctype="multipart/form-data">
	Fichier <input type="file" name="fichier"><br>
	Version <select name="version"><option value="1">1</option><option value="2" selected>2c</option></select>
	Communauté <input name="community" value="public">
	<input type="submit" value="Découvrir">
</form>
<p><a href="excelscan?action=deleteScan">Effacer le résultat</a></p>
<%@ include file="discoveryResult.jspf" %>
</body>
</html>
