/*
 * The machine id that the GUI (oinative.c, Native.machineID) and the agents (auditjni/main.c,
 * threadd.c: Main.machineID) compare: /etc/machine-id, else /var/lib/dbus/machine-id, else the
 * host name.
 */
#ifndef MACHINEID_H
#define MACHINEID_H
#include <stdio.h>
#include <string.h>
#include <unistd.h>

/* The machine id in id (size bytes). */
static const char *machine_id(char *id, size_t size)
{
    static const char *files[] = { "/etc/machine-id", "/var/lib/dbus/machine-id" };
    size_t i;

    for (i = 0; i < sizeof files / sizeof files[0]; i++) {
        FILE *file = fopen(files[i], "r");

        if (file == NULL)
            continue;
        if (fgets(id, size, file) != NULL) {
            id[strcspn(id, " \t\r\n")] = 0;
            if (id[0] != 0) {
                fclose(file);
                return id;
            }
        }
        fclose(file);
    }
    if (gethostname(id, size) != 0)
        strcpy(id, "localhost");
    id[size - 1] = 0;
    return id;
}

#endif
