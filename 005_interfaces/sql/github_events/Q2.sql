SELECT repo_name, count(*) AS stars FROM github_events WHERE event_type = 'WatchEvent'
GROUP BY repo_name ORDER BY stars DESC LIMIT 50;
