@echo off
rem Starts ServletExec with the profiler's agent in its VM (port 1470): then attach to it from the
rem profiler's Program menu. The ServletExec setup wizard copies this script into the ServletExec
rem directory and fills in the values below from ServletExec's own start script.
set JAVAHOME=
set SEDIR=
set OPTITDIR=
set ADOC=
set AMIME=
set SENAME=
set SEPORT=
set PATH=%OPTITDIR%\lib;%PATH%
set CP=%OPTITDIR%\lib\optit.jar
for %%j in ("%SEDIR%\lib\*.jar") do call set CP=%%CP%%;%%~j
"%JAVAHOME%\bin\java" -Xrunoii -DOPTITDIR="%OPTITDIR%" -classpath "%CP%" intuitive.audit.Audit ServletExec -root "%ADOC%" -mimetypes "%AMIME%" -port %SEPORT% -name %SENAME%
