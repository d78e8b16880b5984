SELECT count(*) FROM github_events WHERE event_type = 'WatchEvent';
