<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Import Excel générique</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Import Excel générique</h1>
<p>Feuille 1 : équipements (nom, description, adresse, version SNMP, communauté, groupe, modèle).<br>
Feuille 2 : services (hôte, modèle, nom, OID, conditions) ; une ligne sans hôte décrit un service du modèle.</p>
<form method="post" action="excelgenericimport" enctype="multipart/form-data">
	<input type="file" name="fichier"> <input type="submit" value="Importer">
</form>
</body>
</html>
