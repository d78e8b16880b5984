SELECT actor_login, count(*) AS events FROM github_events
GROUP BY actor_login ORDER BY events DESC LIMIT 50;
