/* placeholder: the web UI ships its own icon font */
