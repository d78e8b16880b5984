/* placeholder: the web UI ships its own editor */
