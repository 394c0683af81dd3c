<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NCAS - Progression</title></head>
<body>
<p><a href="index">Accueil</a></p>
<h1>Tâche en cours</h1>
<p><progress id="bar" max="100" value="0"></progress> <span id="percent">0</span> %</p>
<p id="status"></p>
<p id="message"></p>
<script>
	// Interroge la tâche en JSON ; une fois terminée, la page de la tâche affiche le résultat
	var target = "${progressTarget}";
	function poll() {
		fetch(target + "?data=").then(function (r) { return r.json(); }).then(function (task) {
			if (task === null || task.counter >= 100 || (task.started && !task.running)) {
				window.location = target;
				return;
			}
			document.getElementById("bar").value = task.counter;
			document.getElementById("percent").textContent = task.counter;
			document.getElementById("status").textContent = task.status;
			document.getElementById("message").innerHTML = task.message;
			setTimeout(poll, 1000);
		});
	}
	poll();
</script>
</body>
</html>
