@echo off
rem Starts WebLogic with the profiler's agent in its VM (port 1470): then attach to it from the
rem profiler's Program menu. The WebLogic setup wizard copies this script into the WebLogic
rem directory (run it from there), fills in the two directories, switches to green threads where
rem only they work, and grants optit.jar all permissions in weblogic.policy.
set JAVAHOME=
set OPTITDIR=
rem #JAVATHREADS="-green -DOPTITTHR=green"
set PATH=%OPTITDIR%\lib;%PATH%
"%JAVAHOME%\bin\java" %JAVATHREADS% -Xrunoii -DOPTITDIR="%OPTITDIR%" -classpath "%OPTITDIR%\lib\optit.jar;.\classes\boot" -Dweblogic.class.path=.\classes;.\lib\weblogicaux.jar;.\license -Djava.security.manager -Djava.security.policy==.\weblogic.policy intuitive.audit.Audit weblogic.Server
