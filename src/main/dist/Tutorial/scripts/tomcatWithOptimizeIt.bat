@echo off
rem Starts Tomcat 3 with the profiler's agent in its VM (port 1470): then attach to it from the
rem profiler's Program menu. The Tomcat setup wizard copies this script into Tomcat's bin
rem directory and fills in the three directories.
set JAVAHOME=
set OPTITDIR=
set TOMCATDIR=
set PATH=%OPTITDIR%\lib;%PATH%
set CP=%OPTITDIR%\lib\optit.jar;%JAVAHOME%\lib\tools.jar;%TOMCATDIR%\classes
for %%j in ("%TOMCATDIR%\lib\*.jar") do call set CP=%%CP%%;%%~j
"%JAVAHOME%\bin\java" -Xrunoii -DOPTITDIR="%OPTITDIR%" -Dtomcat.home="%TOMCATDIR%" -classpath "%CP%" intuitive.audit.Audit org.apache.tomcat.startup.Tomcat %*
