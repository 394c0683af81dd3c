#!/usr/bin/php
<?php
// Commande de notification : envoie le message en push à tous les terminaux NDS, par le REST de NSAS.
// notif_nds_push.php -U <url REST NSAS, ex. https://nsas:55125/rest> -u <utilisateur> -p <mot de passe> -m <message>
$o = getopt("U:u:p:m:");
if (!isset($o["U"], $o["m"])) {
	echo "Usage: notif_nds_push.php -U url -u user -p password -m message\n";
	exit(3);
}
$ch = curl_init(rtrim($o["U"], "/") . "/notification/sendPushToAll");
curl_setopt_array($ch, array(
	CURLOPT_POST => true,
	CURLOPT_POSTFIELDS => "",
	CURLOPT_RETURNTRANSFER => true,
	CURLOPT_USERPWD => (isset($o["u"]) ? $o["u"] : "") . ":" . (isset($o["p"]) ? $o["p"] : ""),
	CURLOPT_HTTPHEADER => array("message: " . str_replace(array("\r", "\n"), " ", $o["m"])),
	CURLOPT_SSL_VERIFYPEER => false,
	CURLOPT_SSL_VERIFYHOST => 0,
));
$answer = curl_exec($ch);
$code = curl_getinfo($ch, CURLINFO_HTTP_CODE);
echo "NSAS HTTP $code $answer\n";
exit($code == 200 ? 0 : 2);
